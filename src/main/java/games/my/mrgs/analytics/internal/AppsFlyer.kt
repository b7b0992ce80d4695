/*
 * Forwards MRGS core events to the AppsFlyer SDK and to MRGS analytics. `initialize` starts
 * collectors in this object's own coroutine scope for user changes, consent changes and, depending
 * on the params, push tokens and validated purchases. User changes set the AppsFlyer customer user
 * id, send a login event and refresh the extra identifiers attached to AppsFlyer data. Validated
 * purchases are turned into `af_purchase`, `af_subscribe` or `af_start_trial` events, one per
 * qualifying product.
 */
package games.my.mrgs.analytics.internal

import android.content.Context
import com.appsflyer.AppsFlyerLib
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSUsers
import games.my.mrgs.analytics.MRGSAnalytics
import games.my.mrgs.analytics.MRGSAppsFlyerParams
import games.my.mrgs.internal.MRGSUsersImpl
import games.my.mrgs.internal.bus.CoreDelegates
import games.my.mrgs.internal.bus.data.ConsentStatus
import games.my.mrgs.internal.bus.data.ValidatedPurchase
import games.my.mrgs.internal.integration.MRGSIntegrationCheck
import games.my.mrgs.internal.utils.DeviceUtils
import games.my.mrgs.utils.optional.Consumer
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filter
import kotlin.coroutines.CoroutineContext

class AppsFlyerKt : CoroutineScope {
    /**
     * The `SupervisorJob` keeps the collectors independent: if one collector fails, the others in
     * this scope are not cancelled.
     */
    override val coroutineContext: CoroutineContext =
        SupervisorJob() + Dispatchers.Default + CoroutineName("MRGSAppsFlyer")

    /**
     * Read again on each consent change, so swapping it affects only later emissions; while it is
     * null, consent changes are dropped. It is called on a `Dispatchers.Default` thread.
     */
    var onConsentCollectionChangedListener: Consumer<ConsentStatus>? = null

    /**
     * Each call launches a new set of collectors in the same scope without stopping earlier ones,
     * and refreshes the additional params right away, before any user change arrives.
     */
    fun initialize(context: Context, appsFlyerParams: MRGSAppsFlyerParams) {
        updateAdditionalParams()

        launch(Dispatchers.Default) {
            (MRGSUsers.getInstance() as MRGSUsersImpl)
                .onUserChangedEvent
                .distinctUntilChanged()
                .collect {
                    // `distinctUntilChanged` skips a user event equal to the previous one. The
                    // customer id is set before the additional params are rebuilt, so both reflect
                    // the same current user.
                    onUserChanged()
                    updateAdditionalParams()
                }
        }

        launch(Dispatchers.Default) {
            CoreDelegates.onConsentChanged
                .collect {
                    onConsentCollectionChangedListener?.accept(it)
                }
        }

        if (appsFlyerParams.isUninstallMeasurementEnabled) {
            launch(Dispatchers.Default) {
                // Hand every new push token to AppsFlyer for uninstall measurement
                CoreDelegates.onFirebasePushTokenChanged.collect { token ->
                    AppsFlyerLib.getInstance().updateServerUninstallToken(context, token)
                }
            }
        }

        if (appsFlyerParams.isForwardPaymentsEnabled) {
            // Recorded in diagnostics as soon as forwarding is enabled, whether or not any
            // purchase ever arrives.
            MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic::class.java)
                .forwardPaymentsEnabled()

            launch(Dispatchers.Default) {
                CoreDelegates.onPurchaseValidated
                    .filter { it.shouldSendToAppsflyer }
                    .collect(::onNewValidatedPurchaseReceived)
            }
        }
    }

    /**
     * Only products with `isFirstClientValidation` are reported, so a product seen again on a
     * later validation sends no second event. All products share the purchase's `orderId` as
     * `af_order_id`.
     */
    private fun onNewValidatedPurchaseReceived(purchase: ValidatedPurchase) {
        MRGSLog.d("MRGSAppsFlyer#onNewValidatedPurchaseReceived: $purchase")

        val transactionId = purchase.orderId

        val instance = MRGSAnalytics.getInstance()

        purchase.products.forEach { product ->
            if (!product.isFirstClientValidation) {
                return@forEach
            }

            // The currency is set on the shared AppsFlyer instance per product, just before that
            // product's event is built.
            AppsFlyerLib.getInstance().setCurrencyCode(product.currency)

            val params = LinkedHashMap<String, Any>()
            params["af_order_id"] = transactionId
            params["af_revenue"] =
                when {
                    // Test and trial purchases report zero revenue. For example, a trial
                    // subscription priced 4.99 is sent with `af_revenue` 0.0.
                    product.isTestPurchase || product.isTrialPeriod -> 0.0
                    else -> product.price
                }
            params["af_currency"] = product.currency
            if (product.isSubscription) {
                params["af_subscription_id"] = product.productId
                // A trial returns early with `af_start_trial`, so it never gets
                // `subscription_method` or `new_subscription` and is not also sent as
                // `af_subscribe`.
                if (product.isTrialPeriod) {
                    params["trial_method"] = purchase.paymentSource.source
                    params["trial_method_identifier"] = transactionId
                    instance.sendEvent("af_start_trial", params)
                    return@forEach
                }

                params["subscription_method"] = purchase.paymentSource.source
                params["new_subscription"] = product.isNewSubscription

                instance.sendEvent("af_subscribe", params)
                return@forEach
            }

            // Only non-subscription products reach this point, so only `af_purchase` carries
            // content id and quantity.
            params["af_content_id"] = product.productId
            params["af_quantity"] = product.quantity

            instance.sendEvent("af_purchase", params)
        }
    }

    private fun onUserChanged() {
        // With no current user id, nothing is set and no login event is sent.
        MRGSUsers.getInstance().currentUserId?.let { userId ->
            val instance = MRGSAnalytics.getInstance()
            (instance.appsFlyer as AppsFlyerImpl).setCustomerUserId(userId)
            instance.sendEvent("mrgs_user_login", mapOf("mrgs_user_id" to userId))
        }
    }

    private fun updateAdditionalParams() {
        // The map is built inside the async callback. Each identifier key is added only when its
        // source reports it is available and gives a non-null id, so absent ids leave their keys
        // out rather than sending nulls.
        DeviceUtils.getDeviceIdAsync { deviceId ->
            val params = LinkedHashMap<String, Any>()
            deviceId?.let { params["mrgs_device_id"] = it }

            MRGSUsers.getInstance().currentUserId?.let { params["mrgs_user_id"] = it }
            if (DeviceUtils.isGaidAvailable()) {
                DeviceUtils.getGaidInfo()?.let {
                    it.id?.let { id -> params["advertising_id"] = id }
                }
            }

            if (DeviceUtils.isAsidAvailable()) {
                DeviceUtils.getAsidInfo()?.let {
                    it.id?.let { id -> params["appset_id"] = id }
                }
            }

            if (DeviceUtils.isOaidAvailable()) {
                DeviceUtils.getOaidInfo()?.let {
                    it.id?.let { id -> params["oaid"] = id }
                }
            }

            if (DeviceUtils.isOdidAvailable()) {
                DeviceUtils.getOdidInfo()?.let {
                    it.id?.let { id -> params["odid"] = id }
                }
            }

            if (DeviceUtils.isAfidAvailable()) {
                DeviceUtils.getAfidInfo()?.let {
                    it.id?.let { id -> params["amazon_advertising_id"] = id }
                }
            }

            AppsFlyerLib.getInstance().setAdditionalData(params)
        }
    }
}
