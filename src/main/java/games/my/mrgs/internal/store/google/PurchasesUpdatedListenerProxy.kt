/*
 * Proxy handler that forwards the billing library's onPurchasesUpdated to the client's
 * onPurchasesUpdated callback, converting the result and the purchase list.
 */
package games.my.mrgs.internal.store.google

import java.lang.reflect.InvocationHandler
import java.lang.reflect.Method

/**
 * The PurchasesUpdatedListener that the library requires; it hands the updates to the client's
 * [BillingClient.onPurchasesUpdated].
 */
internal class PurchasesUpdatedListenerProxy(private val client: BillingClient) : InvocationHandler {

    /**
     * A null purchase list becomes empty; when the client has no callback set, the update is
     * dropped and null is returned.
     */
    @Suppress("UNCHECKED_CAST")
    override fun invoke(proxy: Any, method: Method, args: Array<out Any?>?): Any? = when (method.name) {
        "onPurchasesUpdated" -> client.onPurchasesUpdated?.invoke(BillingResult.from(args?.get(0)), (args?.get(1) as List<Any>?) ?: emptyList())
        "equals" -> proxy === args?.get(0)
        "hashCode" -> System.identityHashCode(proxy)
        "toString" -> "PurchasesUpdatedListenerProxy"
        else -> null
    }
}
