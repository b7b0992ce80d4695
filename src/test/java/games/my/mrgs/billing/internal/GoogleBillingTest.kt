/*
 * Drives AndroidBilling's Google Play path end to end under Robolectric, against a local SdkServer
 * that records every request. It covers product requests, the availability checks, and a purchase
 * update fed in through PurchasesUpdatedListenerProxy. It then checks the BankCheckReceipt request
 * that the update sends and the af_purchase event reported to AppsFlyer. ShadowPlayClient replaces
 * the Play client's implementation class in one test only, giving a ready client whose store
 * country is DE and which accepts acknowledgements. The unshadowed test shows billing as
 * unavailable. Each test starts MRGService against its own server and stops that server in
 * finally.
 */
package games.my.mrgs.billing.internal

import android.app.Activity
import android.os.Looper
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingConfig
import com.android.billingclient.api.BillingConfigResponseListener
import com.android.billingclient.api.GetBillingConfigParams
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.appsflyer.AppsFlyerLib
import games.my.mrgs.MRGSPlatform
import games.my.mrgs.MRGSUsers
import games.my.mrgs.MRGService
import games.my.mrgs.MRGServiceParams
import games.my.mrgs.analytics.MRGSAppsFlyerParams
import games.my.mrgs.billing.MRGSBilling
import games.my.mrgs.billing.MRGSBillingEntities
import games.my.mrgs.billing.Recorder
import games.my.mrgs.internal.store.google.PurchasesUpdatedListenerProxy
import games.my.mrgs.internal.utils.DeviceUtils
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import stubserver.SdkServer

/**
 * Response code 0 is Play Billing's OK. The shadow's answers and the simulated purchase update
 * share this result as their success value.
 */
private val ok = com.android.billingclient.api.BillingResult.newBuilder().setResponseCode(0).build()

/** The served Play client as on a device with the store signed in: ready, store country DE, acknowledgements accepted. */
@Implements(className = "com.android.billingclient.api.BillingClientImpl", isInAndroidSdk = false)
class ShadowPlayClient {
    @Implementation
    fun isReady() = true

    // forCountryCode is called by reflection with access forced. The listener is answered
    // synchronously with "DE", which the second test waits to see in
    // DeviceUtils.getGPStoreCountryCode.
    @Implementation
    fun getBillingConfigAsync(params: GetBillingConfigParams, listener: BillingConfigResponseListener) =
        listener.onBillingConfigResponse(ok, BillingConfig::class.java.getDeclaredMethod("forCountryCode", String::class.java)
            .apply { isAccessible = true }.invoke(null, "DE") as BillingConfig)

    // Every acknowledgement is answered OK at once, so the non-consumable purchase in the second
    // test can reach its completed state.
    @Implementation
    fun acknowledgePurchase(params: AcknowledgePurchaseParams, listener: AcknowledgePurchaseResponseListener) =
        listener.onAcknowledgePurchaseResponse(ok)
}

@RunWith(RobolectricTestRunner::class)
class GoogleBillingTest {

    /**
     * Calls the String constructor of ProductDetails by reflection, so a product can be built from
     * the same JSON the store would return.
     */
    private fun details(json: String): ProductDetails =
        ProductDetails::class.java.getDeclaredConstructor(String::class.java).apply { isAccessible = true }.newInstance(json)

    /**
     * A one-time "inapp" product at 1990000 micros, which is 1.99 EUR. The first test expects this
     * as af_revenue 1.99, and the JSON test expects it as price_amount_micros "1990000".
     */
    private val gems = details("""{"productId":"gems","type":"inapp","title":"Gems (Game)","name":"Gems","description":"100 gems",
        "skuDetailsToken":"token","oneTimePurchaseOfferDetails":{"priceAmountMicros":1990000,"priceCurrencyCode":"EUR",
        "formattedPrice":"€1.99","offerIdToken":"offer-token"}}""")

    @Test
    fun unavailableUnderRobolectricAndPurchaseUpdateIsValidatedWithGoogleParams() {
        // The server is started before try, so finally only stops a server that was actually
        // started.
        val server = SdkServer.start()
        try {
            MRGSUsers.getInstance().setUserId("user-1")
            val params = MRGServiceParams("app-1", "secret", MRGSPlatform.ANDROID)
            // Every SDK request goes to the local server, over plain HTTP because isUseSSL is
            // false.
            params.host = server.url()
            params.isUseSSL = false
            val app = RuntimeEnvironment.getApplication()
            // Starting with AppsFlyer params makes the purchase report go to AppsFlyerLib, whose
            // loggedEvents are read further down.
            MRGService.start(app, params, MRGSAppsFlyerParams.init("dev-key"))
            Robolectric.buildActivity(Activity::class.java).setup()
            val billing = MRGSBilling.getInstance() as AndroidBilling
            val recorder = Recorder()
            billing.setDelegate(recorder)

            // An empty request is expected to answer with empty product and invalid lists. A
            // request naming a product fails with code -1, because the unshadowed client is not
            // ready.
            billing.requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest())
            recorder.await("products [] invalid []")
            billing.requestProductsInfo(MRGSBillingEntities.MRGSBankProductsRequest().addProduct("gems", "cons"))
            recorder.await("products error -1")
            // The callback form of isBillingAvailable must answer before it returns, because
            // answered is checked on the very next line.
            assertFalse(billing.isBillingAvailable(app))
            var answered: Boolean? = null
            billing.isBillingAvailable(app) { answered = it }
            assertEquals(false, answered)
            // Without the shadowed config answer, no store country is ever known.
            assertNull(DeviceUtils.getGPStoreCountryCode())

            // The store's own answers can't come under Robolectric: the product and the purchase are given here.
            billing.notifyProductsLoaded(listOf(GoogleBillingProduct(gems, "cons")), emptyList())
            purchaseUpdate(billing)

            // The purchase is reported as failed for gems with code -1, yet its receipt still
            // reaches the server. The last BankCheckReceipt form carries the billing name and the
            // order id as transactionId.
            recorder.await("fail gems -1 ")
            val receipt = server.requests().last { it.query["action"] == "BankCheckReceipt" }.form
            assertEquals("google", receipt["billing"])
            assertEquals("GPA.7", receipt["transactionId"])
            var purchased: Map<String, Any>? = null
            // Runs 100 rounds of idling the main looper and sleeping 20 ms, about 2 s, and keeps
            // the first matching event. The loop does not stop once the event is found, so a
            // second report made in that time would show in the count below.
            repeat(100) {
                purchased = purchased ?: AppsFlyerLib.getInstance().loggedEvents
                    .firstOrNull { it.name == "af_purchase" && it.values["af_order_id"] == "GPA.7" }?.values
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            // 1990000 micros divided by 1,000,000 gives 1.99.
            assertEquals(1.99, purchased!!["af_revenue"] as Double, 1e-9)
            // Reported once: the validated-purchase bus does not send BankCheckReceipt answers to AppsFlyer again.
            assertEquals(1, AppsFlyerLib.getInstance().loggedEvents.count { it.values["af_order_id"] == "GPA.7" })
        } finally {
            server.stop()
        }
    }

    /**
     * Builds an unacknowledged purchase of gems with order GPA.7 and state 0. It then calls the
     * proxy's invoke with a plain object, the listener interface's only method, and (ok,
     * [purchase]), as the Play client would report a new purchase.
     */
    private fun purchaseUpdate(billing: AndroidBilling) {
        val purchase = Purchase("""{"orderId":"GPA.7","packageName":"app","productId":"gems","purchaseTime":1,
            "purchaseState":0,"purchaseToken":"token-7","quantity":1,"acknowledged":false}""", "signature-7")
        // single() throws unless the listener interface declares exactly one public method.
        val listener = Class.forName("com.android.billingclient.api.PurchasesUpdatedListener")
        PurchasesUpdatedListenerProxy(billing.client).invoke(Any(), listener.methods.single(), arrayOf(ok, listOf(purchase)))
    }

    @Test
    @Config(shadows = [ShadowPlayClient::class])
    fun storeCountryIsKeptAndAValidatedNonConsumableIsAcknowledged() {
        val server = SdkServer.start()
        try {
            val params = MRGServiceParams("app-1", "secret", MRGSPlatform.ANDROID)
            params.host = server.url()
            params.isUseSSL = false
            MRGService.start(RuntimeEnvironment.getApplication(), params)
            val billing = MRGSBilling.getInstance() as AndroidBilling
            val recorder = Recorder()
            billing.setDelegate(recorder)
            // Polls up to 100 times at 20 ms until the store country from the shadowed config call
            // has been stored.
            repeat(100) { if (DeviceUtils.getGPStoreCountryCode() == null) Thread.sleep(20) }
            assertEquals("DE", DeviceUtils.getGPStoreCountryCode())

            // When the product is typed noncons and the client is ready, the same update is
            // expected to end as a completed purchase with status 0. That outcome relies on the
            // shadow accepting the acknowledgement.
            billing.notifyProductsLoaded(listOf(GoogleBillingProduct(gems, "noncons")), emptyList())
            purchaseUpdate(billing)
            recorder.await("complete gems null status 0")
        } finally {
            server.stop()
        }
    }

    @Test
    fun googleProductJsonCarriesOneTimeOffer() {
        // GoogleProduct.toJson holds oneTimePurchaseOfferDetails as an array, and its first entry
        // keeps the micros as a number.
        val offer = games.my.mrgs.internal.payautotracker.google.GoogleProduct(gems).toJson()
            .getJSONArray("oneTimePurchaseOfferDetails").getJSONObject(0)
        assertEquals(1990000L, offer.getLong("priceAmountMicros"))
        assertEquals("EUR", offer.getString("priceCurrencyCode"))
        // itemJson accepts a null type, writes price_amount_micros as a string, and takes the type
        // "inapp" from the product details.
        val item = JSONObject(GoogleBillingProduct(gems, null).itemJson())
        assertEquals("1990000", item.getString("price_amount_micros"))
        assertEquals("inapp", item.getString("type"))
    }
}
