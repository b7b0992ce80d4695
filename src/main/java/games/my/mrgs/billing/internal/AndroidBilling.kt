/*
 * Google Play billing behind the shared billing flow. At construction it routes Play purchase
 * updates to onPurchasesUpdated and, off the main thread, saves the account's country code. A
 * purchase saves its developer payload per sku, then launches the Play flow. The Play result comes
 * back through onPurchasesUpdated, which attaches the saved payload and sends purchased items of
 * loaded products for validation. fulfill then consumes consumables or acknowledges other
 * purchases. Product queries and restores split into inapp and subs queries and report once every
 * query has answered.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import games.my.mrgs.MRGS
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGSMap
import games.my.mrgs.billing.BillingMetrics
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingError
import games.my.mrgs.internal.api.HttpRequest
import games.my.mrgs.internal.store.google.BillingClient
import games.my.mrgs.internal.store.google.BillingResult
import games.my.mrgs.utils.MRGSPair
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

/**
 * Google Play billing over the reflective [BillingClient]. Purchases are validated with the
 * server, then consumed (consumables) or acknowledged.
 */
internal class AndroidBilling(context: Context) : AbstractBilling<GoogleBillingProduct, GooglePurchase>("google") {

    /**
     * Assigned its purchase callback in init, so every purchase result of this instance reaches
     * onPurchasesUpdated.
     */
    internal val client = BillingClient(context)
    /**
     * Written by purchase and read when Play reports the purchase, since the Play result carries
     * no payload; a later purchase of the same sku overwrites it.
     */
    private val payloadStorage = PayloadStorage()

    init {
        client.onPurchasesUpdated = { result, purchases -> onPurchasesUpdated(result, purchases) }
        // The Play account's country, read by DeviceUtils.getGPStoreCountryCode().
        CoroutineScope(Dispatchers.IO).launch {
            try {
                val config = client.getBillingConfigAsync()
                // A failed or empty config is ignored, so the value saved earlier stays.
                if (config.result.responseCode == BillingClient.BillingResponseCode.OK.code && config.countryCode != null) {
                    MRGS.setUserDefaults(COUNTRY_CODE_KEY, config.countryCode)
                }
            } catch (e: Exception) {
                MRGSLog.error("MRGSBilling couldn't get google billing config", e)
            }
        }
    }

    private fun error(result: BillingResult) = MRGSBillingError.MRGSBillingError(result.responseCode, result.debugMessage)

    override fun requestProductData(productsInfo: Set<out MRGSPair<String, String>>) {
        // With duplicate ids, the type of the last pair wins.
        val types = productsInfo.associate { it.first to it.second }
        // Only the subscription code goes to subs; "cons", "noncons" or any other type is queried
        // as inapp, so there are at most two groups.
        val groups = types.keys.groupBy { if (types[it] == ProductType.SUBSCRIPTION.value()) SUBS else INAPP }
        val loaded = mutableListOf<GoogleBillingProduct>()
        // Counts outstanding queries, with -1 marking a failed request so that later callbacks
        // return at once.
        var left = groups.size
        // With no ids no query runs, so success is reported here with empty lists.
        if (left == 0) notifyProductsLoaded(loaded, emptyList())
        for ((productType, ids) in groups) {
            client.queryProductDetails(ids, productType) { result, details ->
                synchronized(loaded) {
                    if (left < 0) return@queryProductDetails
                    if (result.responseCode != BillingClient.BillingResponseCode.OK.code) {
                        left = -1
                        notifyProductsFailed(error(result))
                        return@queryProductDetails
                    }
                    // The type comes from the game's request, not from Play.
                    details.forEach { loaded.add(GoogleBillingProduct(it as ProductDetails, types[it.productId])) }
                    if (--left == 0) {
                        // Missing ids are requested ids with no loaded sku: asking for a, b, c
                        // with Play returning a and c reports b as missing.
                        notifyProductsLoaded(loaded, types.keys.filter { id -> loaded.none { it.sku == id } })
                    }
                }
            }
        }
    }

    override fun purchase(activity: Activity?, request: PurchaseRequest<GoogleBillingProduct>) {
        val product = request.product
        if (activity == null) {
            notifyPurchaseFailed(MRGSBillingError.MRGSBillingError(0, "current activity is null"), product, null, null)
            return
        }
        // Saved before the flow starts, together with the current user, so onPurchasesUpdated can
        // find it by sku.
        payloadStorage.putPayload(product.sku, request.developerPayload)
        BillingMetrics.logPurchasingEvent()
        // This callback only reports a failed launch; a successful purchase arrives through
        // onPurchasesUpdated.
        client.launchBillingFlow(activity, product.details, product.offerToken) { result ->
            if (result.responseCode != BillingClient.BillingResponseCode.OK.code) {
                BillingMetrics.logFailedEvent()
                notifyPurchaseFailed(error(result), product, null, null)
            }
        }
    }

    private fun onPurchasesUpdated(result: BillingResult, purchases: List<Any>) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK.code) {
            BillingMetrics.logFailedEvent()
            // A failed update names no purchase, so product and receipt are null.
            notifyPurchaseFailed(error(result), null, null, null)
            return
        }
        for (purchase in purchases.map { it as Purchase }) {
            // The payload is looked up by the purchase's first product only.
            val receipt = GooglePurchase(purchase, payloadStorage.getPayload(purchase.products.first()).orElse(null))
            val product = getProductInfo(receipt.productId) as GoogleBillingProduct?
            when {
                purchase.purchaseState == Purchase.PurchaseState.PENDING -> {
                    BillingMetrics.logPendingEvent()
                    notifyPurchasePending(product, receipt)
                }
                // States other than pending and purchased are skipped.
                purchase.purchaseState != Purchase.PurchaseState.PURCHASED -> Unit
                // A purchase whose product was never loaded is only logged here, since validation
                // needs the product.
                product == null -> MRGSLog.d("MRGSBilling purchase of not loaded product ${receipt.productId} is validated on restore")
                else -> {
                    BillingMetrics.logPurchasedEvent()
                    sendForValidation(product, receipt)
                }
            }
        }
    }

    override fun addValidationParams(sendingParams: MRGSMap, product: GoogleBillingProduct, receipt: GooglePurchase) {
        // The item is the product's flattened JSON; data and signature are Play's raw purchase
        // JSON and its signature.
        sendingParams["GOOGLE_ITEM"] = product.itemJson()
        sendingParams["GOOGLE_DATA"] = receipt.purchase.originalJson
        sendingParams["GOOGLE_SIGNATURE"] = receipt.purchase.signature
        sendingParams["quantity"] = receipt.purchase.quantity
    }

    override fun fulfill(product: GoogleBillingProduct, receipt: GooglePurchase, validationResult: ValidationResultV2) {
        // Shared by consume and acknowledge: OK fulfills, and any other code reports a failed
        // purchase with the validation result.
        val done = { result: BillingResult ->
            if (result.responseCode == BillingClient.BillingResponseCode.OK.code) {
                notifyFulfilled(product, receipt, validationResult)
            } else {
                BillingMetrics.logConsumingFailedEvent()
                notifyPurchaseFailed(error(result), product, receipt, validationResult)
            }
        }
        when {
            // The type is the one the game requested, so only products asked for as consumable are
            // consumed. Other purchases are acknowledged, unless Play already marks them as
            // acknowledged.
            product.type == ProductType.CONSUMABLE.value() -> client.consume(receipt.purchase.purchaseToken, done)
            receipt.purchase.isAcknowledged -> notifyFulfilled(product, receipt, validationResult)
            else -> client.acknowledgePurchase(receipt.purchase.purchaseToken, done)
        }
    }

    override fun restorePurchases() {
        val restored = mutableListOf<GooglePurchase>()
        // One pending query per product type; the result code isn't checked, so each callback only
        // adds its purchased items.
        var left = 2
        for (productType in listOf(INAPP, SUBS)) {
            client.queryPurchases(productType) { _, purchases ->
                synchronized(restored) {
                    purchases.map { it as Purchase }
                        .filter { it.purchaseState == Purchase.PurchaseState.PURCHASED }
                        .forEach { restored.add(GooglePurchase(it, payloadStorage.getPayload(it.products.first()).orElse(null))) }
                    // Reports once, after both callbacks, in whichever order they arrive.
                    if (--left == 0) notifyTransactionsRestored(restored)
                }
            }
        }
    }

    override fun isBillingAvailable(context: Context, callback: MRGSBilling.MRGSBillingAvailableCallback?) {
        client.isAvailable { available -> callback?.onAvailable(available) }
    }

    override fun isBillingAvailable(context: Context): Boolean = client.isAvailable()

    override fun openSubscriptionManager(activity: Activity) {
        activity.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(SUBSCRIPTIONS_URL)))
    }

    /**
     * Returns null.
     */
    override fun createRequest(product: GoogleBillingProduct, validatedPurchase: GooglePurchase): HttpRequest? = null

    private companion object {
        const val INAPP = "inapp"
        const val SUBS = "subs"
        const val COUNTRY_CODE_KEY = "billing.google.country_code"
        const val SUBSCRIPTIONS_URL = "https://play.google.com/store/account/subscriptions"
    }
}
