/*
 * Wraps the Google Play Billing library through reflection: its classes are looked up by name at
 * runtime, and its listener interfaces are implemented with dynamic proxies. The client is built
 * once, at construction. Every operation goes through withConnect, which runs the operation at
 * once when the client is ready. Otherwise withConnect queues it in tasks and starts a connection,
 * and onBillingSetupFinished later runs and clears that queue. Most queries share call and params,
 * which build the library's request objects and turn listener arguments into a BillingResult and a
 * list.
 */
package games.my.mrgs.internal.store.google

import android.app.Activity
import android.content.Context
import games.my.mrgs.MRGSLog
import java.lang.reflect.Proxy
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.coroutines.suspendCoroutine

@Suppress("Unused")
internal class BillingClient(val context: Context) {
    /**
     * Entry order matters: connectionState picks an entry by the library's integer state, so 0
     * must stay DISCONNECTED and 3 must stay CLOSED.
     */
    enum class ConnectionState {
        DISCONNECTED,
        CONNECTING,
        CONNECTED,
        CLOSED
    }

    /**
     * Each code is compared with the library's raw integer response code, not with the enum entry.
     */
    enum class BillingResponseCode(val code: Int) {
        SERVICE_TIMEOUT(-3),
        FEATURE_NOT_SUPPORTED(-2),
        SERVICE_DISCONNECTED(-1),
        OK(0),
        USER_CANCELED(1),
        SERVICE_UNAVAILABLE(2),
        BILLING_UNAVAILABLE(3),
        ITEM_UNAVAILABLE(4),
        DEVELOPER_ERROR(5),
        ERROR(6),
        ITEM_ALREADY_OWNED(7),
        ITEM_NOT_OWNED(8),
        NETWORK_ERROR(12)
    }

    /**
     * Starts at OK, so isAvailable() reports true until a setup result says otherwise. Every setup
     * result overwrites it, including a developer error that is otherwise ignored.
     */
    private var lastKnownConnectionResult = BillingResponseCode.OK.code
    /**
     * Operations waiting for a connection; they are only read or changed under
     * synchronized(tasks).
     */
    private val tasks = mutableListOf<Runnable>()

    /**
     * Built by newBuilder(context), then enablePendingPurchases with one-time products enabled,
     * then setListener with a proxy around PurchasesUpdatedListenerProxy, then build(). A missing
     * class or method throws here, during construction.
     */
    private val instance: Any = Class.forName("com.android.billingclient.api.BillingClient")
        .getMethod("newBuilder", Context::class.java)
        .invoke(null, context).let { builder ->
            val pendingPurchasesParamsClass = Class.forName("com.android.billingclient.api.PendingPurchasesParams")
            val pendingPurchaseParams = pendingPurchasesParamsClass
                .getMethod("newBuilder")
                .invoke(null)
                .let {
                    it.javaClass.getMethod("enableOneTimeProducts").invoke(it)
                    it.javaClass.getMethod("build").invoke(it)
                }

            builder.javaClass.getMethod("enablePendingPurchases", pendingPurchasesParamsClass)
                .invoke(builder, pendingPurchaseParams)

            builder
        }.let {
            val purchasesUpdatedListenerClass =
                Class.forName("com.android.billingclient.api.PurchasesUpdatedListener")
            it.javaClass.getMethod("setListener", purchasesUpdatedListenerClass)
                .invoke(
                    it,
                    Proxy.newProxyInstance(
                        PurchasesUpdatedListenerProxy::class.java.classLoader,
                        arrayOf(purchasesUpdatedListenerClass),
                        PurchasesUpdatedListenerProxy(this)
                    )
                )
            it
        }.let {
            it.javaClass.getMethod("build")
                .invoke(it)
        }!!

    /**
     * Client methods are looked up on the superclass of the built object's runtime class. The
     * integer state picks an entry by position, so a value outside 0..3 throws.
     */
    val connectionState: ConnectionState
        get() = instance.javaClass.superclass.getMethod("getConnectionState")
            .invoke(instance)
            .let { ConnectionState.entries[it as Int] }

    /**
     * False only when the last setup result was SERVICE_UNAVAILABLE (2) or BILLING_UNAVAILABLE
     * (3). For example, SERVICE_DISCONNECTED (-1) after a failed connect still gives true.
     */
    fun isAvailable(): Boolean {
        return lastKnownConnectionResult != BillingResponseCode.SERVICE_UNAVAILABLE.code
                && lastKnownConnectionResult != BillingResponseCode.BILLING_UNAVAILABLE.code
    }

    fun isReady(): Boolean = instance.javaClass.superclass.getMethod("isReady")
        .invoke(instance)
        .let { it as Boolean }

    private fun connect() {
        try {
            val stateListenerClass = Class.forName("com.android.billingclient.api.BillingClientStateListener")
            val listener = BillingClientStateListenerProxy { result -> onBillingSetupFinished(result) }
            instance.javaClass.superclass.getMethod("startConnection", stateListenerClass)
                .invoke(
                    instance,
                    Proxy.newProxyInstance(
                        BillingClientStateListenerProxy::class.java.classLoader,
                        arrayOf(stateListenerClass),
                        listener
                    )
                )
        } catch (throwable: Throwable) {
            MRGSLog.error("Couldn't connect to google billing.", throwable)
            // SERVICE_DISCONNECTED leaves isAvailable() true, and queued tasks still run.
            onBillingSetupFinished(BillingResult(BillingResponseCode.SERVICE_DISCONNECTED.code, "Couldn't connect to google billing."))
        }
    }

    /**
     * Called with each setup result, either through the lambda given to the state listener in
     * connect or directly on connect's failure path. A DEVELOPER_ERROR that arrives while the
     * state is still CONNECTING records its code but leaves the tasks queued for a later result.
     */
    internal fun onBillingSetupFinished(result: BillingResult) {
        lastKnownConnectionResult = result.responseCode
        if (result.responseCode == BillingResponseCode.DEVELOPER_ERROR.code
            && connectionState == ConnectionState.CONNECTING
        ) {
            // Ignore developer errors while a connection attempt is still in progress
            return
        }

        // Every queued task runs once whatever the result, so each task must cope with a failed
        // connection itself. The queue is emptied only after all tasks have run.
        synchronized(tasks) {
            for (task in tasks) {
                task.run()
            }
            tasks.clear()
        }
    }

    /**
     * Each call made while the client is not ready adds its task and starts another connection
     * attempt, so several callers waiting together each trigger connect().
     */
    private fun withConnect(callback: Runnable) {
        if (isReady()) {
            callback.run()
        } else {
            synchronized(tasks) {
                tasks.add(callback)
            }
            connect()
        }
    }

    fun endConnection() {
        instance.javaClass.superclass.getMethod("endConnection")
            .invoke(instance)
    }

    /**
     * Suspends until the config listener resumes the continuation; a reflection failure resumes it
     * with the exception instead.
     */
    @Suppress("EXPERIMENTAL_API_USAGE")
    suspend fun getBillingConfigAsync(): BillingConfigResult = suspendCoroutine { continuation ->
        withConnect(Runnable {
            try {
                val paramsClass = Class.forName("com.android.billingclient.api.GetBillingConfigParams")
                val params = paramsClass
                    .getMethod("newBuilder")
                    .invoke(null)
                    .let {
                        it.javaClass.getMethod("build").invoke(it)
                    }
                val responseListenerClass =
                    Class.forName("com.android.billingclient.api.BillingConfigResponseListener")
                val listener = BillingConfigResponseListenerProxy { result, config ->
                    continuation.resume(BillingConfigResult(result, config))
                }
                instance.javaClass.superclass.getMethod("getBillingConfigAsync", paramsClass, responseListenerClass)
                    .invoke(
                        instance,
                        params,
                        Proxy.newProxyInstance(
                            BillingConfigResponseListenerProxy::class.java.classLoader,
                            arrayOf(responseListenerClass),
                            listener
                        )
                    )
            } catch (th: Exception) {
                continuation.resumeWithException(th)
            }
        })
    }

    /**
     * Receives the library's purchase updates: the result and the library's Purchase objects.
     */
    var onPurchasesUpdated: ((BillingResult, List<Any>) -> Unit)? = null

    /**
     * When the client is not ready it connects first, so the answer reflects a setup result rather
     * than the initial OK.
     */
    fun isAvailable(callback: (Boolean) -> Unit) = withConnect(Runnable { callback(isAvailable()) })

    /**
     * All products of one query must have the same type (INAPP or SUBS). Gives the library's
     * ProductDetails.
     */
    fun queryProductDetails(productIds: List<String>, productType: String, callback: (BillingResult, List<Any>) -> Unit) =
        call(callback, "queryProductDetailsAsync", "ProductDetailsResponseListener", {
            // One Product params object is built per id, all with the same productType. The
            // listener's second argument holds the list, which is read with getProductDetailsList.
            params("QueryProductDetailsParams", "setProductList" to productIds.map { id ->
                params("QueryProductDetailsParams\$Product", "setProductId" to id, "setProductType" to productType)
            })
        }) { args -> args[1]?.let { it.javaClass.getMethod("getProductDetailsList").invoke(it) } }

    fun queryPurchases(productType: String, callback: (BillingResult, List<Any>) -> Unit) =
        call(callback, "queryPurchasesAsync", "PurchasesResponseListener", {
            // Here the listener's second argument is used directly as the purchase list.
            params("QueryPurchasesParams", "setProductType" to productType)
        }) { args -> args[1] }

    /**
     * No list comes back, so the list lambda returns null and only the result reaches the
     * callback.
     */
    fun acknowledgePurchase(purchaseToken: String, callback: (BillingResult) -> Unit) =
        call({ result, _ -> callback(result) }, "acknowledgePurchase", "AcknowledgePurchaseResponseListener", {
            params("AcknowledgePurchaseParams", "setPurchaseToken" to purchaseToken)
        }) { null }

    fun consume(purchaseToken: String, callback: (BillingResult) -> Unit) =
        call({ result, _ -> callback(result) }, "consumeAsync", "ConsumeResponseListener", {
            params("ConsumeParams", "setPurchaseToken" to purchaseToken)
        }) { null }

    /**
     * The result comes on the main thread; an OK one is followed by onPurchasesUpdated.
     */
    fun launchBillingFlow(activity: Activity, productDetails: Any, offerToken: String?, callback: (BillingResult) -> Unit) =
        withConnect(Runnable {
            val result = try {
                // A null offerToken is skipped by params, so setOfferToken is not called.
                val flowParams = params("BillingFlowParams", "setProductDetailsParamsList" to listOf(
                    params("BillingFlowParams\$ProductDetailsParams", "setProductDetails" to productDetails, "setOfferToken" to offerToken)))
                instance.javaClass.superclass.getMethod("launchBillingFlow", Activity::class.java, flowParams.javaClass)
                    .invoke(instance, activity, flowParams)
                    .let { BillingResult.from(it) }
            } catch (throwable: Throwable) {
                // Any failure, including a missing class or method, is reported as DEVELOPER_ERROR
                // (5) with the exception text instead of being thrown.
                BillingResult(BillingResponseCode.DEVELOPER_ERROR.code, throwable.toString())
            }
            // Success and failure results alike are posted to the activity's UI thread.
            activity.runOnUiThread { callback(result) }
        })

    /**
     * Builds the library's params object NAME with newBuilder(), the given setters (null values
     * skipped) and build().
     */
    private fun params(name: String, vararg setters: Pair<String, Any?>): Any {
        // Throws if the named class or its static newBuilder is missing; a null builder fails at
        // the !!.
        val builder = Class.forName("com.android.billingclient.api.$name").getMethod("newBuilder").invoke(null)!!
        for ((setter, value) in setters) {
            value ?: continue
            // Setters are matched only by name and a single parameter, so the first public
            // overload found is used whatever its parameter type.
            builder.javaClass.methods.first { it.name == setter && it.parameterTypes.size == 1 }.invoke(builder, value)
        }
        return builder.javaClass.getMethod("build").invoke(builder)!!
    }

    /**
     * Calls the client's METHOD(params, listener) once connected; the listener's arguments give the
     * result and, through [list], the list it carries. Failures are answered as ERROR.
     */
    @Suppress("UNCHECKED_CAST")
    private fun call(
        callback: (BillingResult, List<Any>) -> Unit,
        method: String,
        listener: String,
        params: () -> Any,
        list: (Array<out Any?>) -> Any?
    ) = withConnect(Runnable {
        try {
            val listenerClass = Class.forName("com.android.billingclient.api.$listener")
            // The proxy turns args[0] into a BillingResult, and a null list becomes an empty one.
            val proxy = Proxy.newProxyInstance(listenerClass.classLoader, arrayOf(listenerClass), ResponseListenerProxy { args ->
                callback(BillingResult.from(args[0]), (list(args) as List<Any>?) ?: emptyList())
            })
            val request = params()
            // getMethod needs an exact match, so the request's runtime class must equal the
            // method's declared parameter type.
            instance.javaClass.superclass.getMethod(method, request.javaClass, listenerClass).invoke(instance, request, proxy)
        } catch (throwable: Throwable) {
            MRGSLog.error("Couldn't call google billing $method.", throwable)
            // Failures in lookup, in building the request or in invoking the method are answered
            // as ERROR (6) with an empty list, so the caller is still called back.
            callback(BillingResult(BillingResponseCode.ERROR.code, throwable.toString()), emptyList())
        }
    })
}
