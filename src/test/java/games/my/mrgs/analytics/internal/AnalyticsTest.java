/*
 * Drives the analytics module through the public SDK start path and checks what reaches AppsFlyer:
 * events gated on the customer user id, conversion data and deep links replayed to late listeners,
 * receipt answers turned into purchase, subscribe and trial events, settings made before init, and
 * TCF consent handling. Each test starts the SDK against one stub server shared by the whole
 * class. Results are read back from AppsFlyer's logged events, session count and consent data. The
 * await helper polls those events while idling the main looper, because they arrive through
 * background work and main-thread posts.
 */
package games.my.mrgs.analytics.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLinkResult;

import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAnalytics;
import games.my.mrgs.analytics.MRGSAppsFlyer;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Static, so one server, started lazily by the first setUp, serves every test in the class.
     */
    private static SdkServer server;

    private Application app;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = SdkServer.start();
        }
        // The service instance is a process singleton, so each test first puts it into its
        // background state before starting it again.
        app = RuntimeEnvironment.getApplication();
        ((MRGServiceImpl) MRGService.getInstance()).onAppBackground();
    }

    /** Starts the SDK with AppsFlyer waiting for the customer user id, the given user current. */
    private void start(String userId) {
        MRGSAppsFlyerParams appsFlyer = MRGSAppsFlyerParams.init("dev-key");
        // With this flag, events are held until a customer user id is known; the first test relies
        // on this by starting with a null user.
        appsFlyer.setWaitForCustomerUserIdEnabled(true);
        start(userId, appsFlyer);
    }

    /**
     * The user is set before MRGService.start, and the host points at the stub server with SSL
     * off, so requests go over plain HTTP. A set-up activity is kept for the tests that start
     * AppsFlyer directly.
     */
    private void start(String userId, MRGSAppsFlyerParams appsFlyer) {
        MRGSUsers.getInstance().setUserId(userId);
        MRGServiceParams params = new MRGServiceParams("app-1", "secret", MRGSPlatform.ANDROID);
        params.setHost(server.url());
        params.setUseSSL(false);
        MRGService.start(app, params, appsFlyer);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * Collects the value maps of every AppsFlyer event logged so far under the given name, in the
     * order the library returns them; the list is empty when none match.
     */
    private static List<Map<String, Object>> logged(String name) {
        List<Map<String, Object>> found = new ArrayList<>();
        for (AppsFlyerLib.LoggedEvent event : AppsFlyerLib.getInstance().getLoggedEvents()) {
            if (event.name.equals(name)) found.add(event.values);
        }
        return found;
    }

    /**
     * Polls up to 100 rounds: each round scans the logged events for one whose key equals value,
     * then idles the main looper and sleeps 50 ms. The wait therefore ends after about 5 seconds
     * plus idling time with an AssertionError. value must be non-null, since equals is called on
     * it.
     */
    private static Map<String, Object> await(String name, String key, Object value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (Map<String, Object> values : logged(name)) {
                if (value.equals(values.get(key))) return values;
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        throw new AssertionError(name + " with " + key + "=" + value + " not logged");
    }

    @Test
    public void eventsWaitForTheCustomerUserIdThenCarryDeviceAndUserIds() throws Exception {
        // Starting with a null user id leaves AppsFlyer waiting for the customer user id.
        start(null);
        // The integration diagnostic must report that start was called.
        assertTrue(MRGSIntegrationCheck.getDiagnosticInfo(AnalyticsDiagnostic.class).getIntegrationResult()
                .contains("isStartCalled: true"));
        MRGSAnalytics.getInstance().sendEvent("level_up", Collections.singletonMap("level", (Object) 3));
        // After a fixed 300 ms pause the event must still be absent; the later await proves it was
        // held rather than dropped.
        Thread.sleep(300);
        assertTrue(logged("level_up").isEmpty());

        // Setting the user releases the held event. It then carries the user id, the original
        // level parameter and a device id, and AppsFlyer's customer user id becomes the same user.
        MRGSUsers.getInstance().setUserId("user-1");
        Map<String, Object> event = await("level_up", "mrgs_user_id", "user-1");
        assertEquals(3, event.get("level"));
        assertNotNull(event.get("mrgs_device_id"));
        assertEquals("user-1", MRGSAnalytics.getInstance().getAppsFlyer().getCustomerUserId());
    }

    @Test
    public void conversionDataAndDeepLinkAreReplayedToALateListener() throws Exception {
        // Conversion data and a deep link are both delivered before any listener is registered.
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setUnifiedDeepLinkingEnabled(true);
        start("user-1", params);
        AppsFlyerLib.getInstance().deliverConversionData(Collections.singletonMap("campaign", (Object) "spring"));
        DeepLinkResult link = new DeepLinkResult();
        AppsFlyerLib.getInstance().deliverDeepLink(link);

        List<String> heard = new ArrayList<>();
        MRGSAppsFlyer appsFlyer = MRGSAnalytics.getInstance().getAppsFlyer();
        appsFlyer.setConversionListener(new MRGSAppsFlyer.MRGSAppsFlyerConversionListener() {
            @Override public void onConversionDataSuccess(String json) { heard.add(json); }
            @Override public void onConversionDataFail(String error) { heard.add(error); }
            @Override public void onAppOpenAttribution(String json) { heard.add(json); }
            @Override public void onAttributionFailure(String error) { heard.add(error); }
        });
        List<DeepLinkResult> links = new ArrayList<>();
        // The same kind of listener is set twice, yet the link list must hold exactly one entry,
        // so the cached link is replayed once and not on every set.
        appsFlyer.setDeepLinkListener(links::add);
        appsFlyer.setDeepLinkListener(links::add);
        // Exactly one conversion callback was heard, and its string is JSON carrying the delivered
        // campaign.
        assertEquals(1, heard.size());
        assertEquals("spring", new JSONObject(heard.get(0)).getString("campaign"));
        assertEquals(Collections.singletonList(link), links);
    }

    /**
     * Builds a queued Google Play receipt check in the shape the transfer manager takes. GET names
     * the BankCheckReceipt action, POST carries the transaction and product ids, and
     * SENDING_PARAMS holds the item JSON, order data and signature, flagged to send now. The
     * item's 1990000 micros is 1.99, the revenue the purchase tests expect.
     */
    private static MRGSMap googleReceipt(String orderId) {
        MRGSMap post = new MRGSMap("transactionId", orderId);
        post.put("transactionIdentifier", "gems");
        MRGSMap sending = new MRGSMap("SEND_NOW", true);
        sending.put("GOOGLE_ITEM", "{\"productId\":\"gems\",\"price_amount_micros\":1990000,"
                + "\"price_currency_code\":\"EUR\",\"type\":\"inapp\"}");
        sending.put("GOOGLE_DATA", "{\"orderId\":\"" + orderId + "\"}");
        sending.put("GOOGLE_SIGNATURE", "signature");
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "BankCheckReceipt"));
        request.put("POST", post);
        request.put("SENDING_PARAMS", sending);
        return request;
    }

    @Test
    public void receiptAnswerOfTheServerBecomesOneAfPurchase() throws Exception {
        start("user-1");
        // Server answers reach this queue through a delegate registered for the BankCheckReceipt
        // action; failures add their error text instead.
        LinkedBlockingQueue<String> answers = new LinkedBlockingQueue<>();
        ((MRGServiceImpl) MRGService.getInstance()).registerTransferManagerDelegate("BankCheckReceipt",
                new MRGSTransferManager.MRGSTransferManagerDelegate() {
                    @Override
                    public void uploadFinished(String response, MRGSMap requestInfo) {
                        answers.add(response);
                    }

                    @Override
                    public void uploadFailed(MRGSMap response, String error, MRGSMap requestInfo) {
                        answers.add(error);
                    }
                });
        // The first check of order GPA.1 must log af_purchase with revenue 1990000 / 1e6 = 1.99,
        // currency EUR, and the product id as content id.
        MRGSTransferManager.addToSendingBuffer(googleReceipt("GPA.1"));
        Map<String, Object> purchase = await("af_purchase", "af_order_id", "GPA.1");
        assertEquals(1.99, (Double) purchase.get("af_revenue"), 1e-9);
        assertEquals("EUR", purchase.get("af_currency"));
        assertEquals("gems", purchase.get("af_content_id"));

        // The stub server answers status 0 the first time and status 1 for the repeated order.
        // After a 300 ms pause there must still be only one af_purchase for GPA.1.
        assertEquals(0, new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getInt("status"));
        MRGSTransferManager.addToSendingBuffer(googleReceipt("GPA.1"));
        assertEquals(1, new JSONObject(answers.poll(10, TimeUnit.SECONDS)).getInt("status"));
        Thread.sleep(300);
        assertEquals(1, logged("af_purchase").stream().filter(v -> "GPA.1".equals(v.get("af_order_id"))).count());
    }

    /**
     * Feeds a canned server answer straight into a new BillingCheckHandler, bypassing the network,
     * after adding the product map and product type to the receipt's POST section.
     */
    private static void answer(String response, String orderId, MRGSMap product, String productType) {
        MRGSMap request = googleReceipt(orderId);
        MRGSMap post = (MRGSMap) request.get("POST");
        post.put("product", product);
        post.put("productType", productType);
        new BillingCheckHandler().uploadFinished(response, request);
    }

    @Test
    public void receiptRulesSetRevenueAndSkipKnownOrServerReportedOnes() throws Exception {
        start("user-1");
        // The product offers 0.99 and lists 4990000 micros, while the receipt item itself is 1.99,
        // so each expected revenue shows which price a rule picked.
        MRGSMap product = new MRGSMap("offerPrice", new MRGSMap("price", 0.99));
        product.put("price_amount_micros", 4990000);
        product.put("price_currency_code", "EUR");

        // A test purchase is logged with zero revenue.
        answer("{\"action\":\"BankCheckReceipt\",\"status\":0,\"isTestPurchase\":1}", "T.1", product, "inapp");
        assertEquals(0.0, (Double) await("af_purchase", "af_order_id", "T.1").get("af_revenue"), 0);
        // In an intro offer period the revenue is the 0.99 offer price; an inapp product is logged
        // as af_purchase and a subs product as af_subscribe.
        answer("{\"action\":\"BankCheckReceipt\",\"status\":0,\"isInIntroOfferPeriod\":true}", "I.1", product, "inapp");
        assertEquals(0.99, (Double) await("af_purchase", "af_order_id", "I.1").get("af_revenue"), 1e-9);
        answer("{\"action\":\"BankCheckReceipt\",\"status\":0,\"isInIntroOfferPeriod\":true}", "S.1", product, "subs");
        assertEquals(0.99, (Double) await("af_subscribe", "af_order_id", "S.1").get("af_revenue"), 1e-9);
        // A trial subscription is logged as af_start_trial, with its order id under
        // trial_method_identifier.
        answer("{\"action\":\"BankCheckReceipt\",\"status\":0,\"isTrialPeriod\":true}", "TR.1", product, "subs");
        await("af_start_trial", "trial_method_identifier", "TR.1");

        // Status 1 and sendToAf false must produce no event, while status 2 with
        // isFirstClientValidation still logs at the item's 1.99 price.
        answer("{\"action\":\"BankCheckReceipt\",\"status\":1}", "K.1", product, "inapp");
        answer("{\"action\":\"BankCheckReceipt\",\"status\":0,\"sendToAf\":false}", "K.2", product, "inapp");
        answer("{\"action\":\"BankCheckReceipt\",\"status\":2,\"isFirstClientValidation\":true}", "K.3", product, "inapp");
        Map<String, Object> first = await("af_purchase", "af_order_id", "K.3");
        assertEquals(1.99, (Double) first.get("af_revenue"), 1e-9);
        // Waiting for K.3, answered last, gives the earlier answers the same time to be logged
        // before the check that neither K.1 nor K.2 ever was.
        for (Map<String, Object> values : logged("af_purchase")) {
            assertFalse(values.toString(), "K.1".equals(values.get("af_order_id")) || "K.2".equals(values.get("af_order_id")));
        }
    }

    @Test
    public void settingsMadeBeforeInitTakeEffectAtInit() {
        start("user-1");
        // A fresh AnalyticsImpl, separate from the started SDK's instance, gets a customer user id
        // before init. Init with Huawei platform params must then succeed and leave AppsFlyer
        // collecting OAID.
        AnalyticsImpl analytics = new AnalyticsImpl();
        ((AppsFlyerImpl) analytics.getAppsFlyer()).setCustomerUserId("user-2");
        MRGServiceParams huawei = new MRGServiceParams("app-1", "secret", MRGSPlatform.HUAWEI);
        assertTrue(analytics.init(app, huawei, MRGSAppsFlyerParams.init("dev-key")));
        assertTrue(AppsFlyerLib.getInstance().isCollectingOaid());
    }

    /**
     * AppsFlyer params that wait 5 for TCF consent; the timer test shows the unit is seconds,
     * since no session starts at 4 and one does at 5.
     */
    private static MRGSAppsFlyerParams waitingForTcf() {
        MRGSAppsFlyerParams params = MRGSAppsFlyerParams.init("dev-key");
        params.setWaitForTCF(5);
        return params;
    }

    @Test
    public void cachedConsentIsAppliedAtStart() {
        start("user-1");
        // Manual TCF consent is stored before a new AppsFlyerImpl reads storage: subject to GDPR,
        // data usage granted, ad personalization denied, and ad storage left null.
        Storage storage = new Storage(app);
        storage.write(TCFType.MANUAL, new AppsFlyerConsent(true, true, false, null));
        AppsFlyerImpl appsFlyer = new AppsFlyerImpl(new Storage(app));
        appsFlyer.init(app, waitingForTcf(), false);
        int sessions = AppsFlyerLib.getInstance().getSessionCount();

        // Start goes through at once with one more session despite the TCF wait, and the cached
        // consent is applied unchanged, including the null ad storage.
        appsFlyer.start(activity);
        assertEquals(sessions + 1, AppsFlyerLib.getInstance().getSessionCount());
        AppsFlyerConsent applied = AppsFlyerLib.getInstance().getConsentData();
        assertEquals(true, applied.isUserSubjectToGDPR());
        assertEquals(true, applied.getHasConsentForDataUsage());
        assertEquals(false, applied.getHasConsentForAdsPersonalization());
        assertNull(applied.getHasConsentForAdStorage());
    }

    @Test
    public void tcfTimerHoldsTheStartBackUntilItEnds() {
        start("user-1");
        // No consent is written in this test, so start must wait on the TCF timer.
        AppsFlyerImpl appsFlyer = new AppsFlyerImpl(new Storage(app));
        appsFlyer.init(app, waitingForTcf(), false);
        int sessions = AppsFlyerLib.getInstance().getSessionCount();

        appsFlyer.start(activity);
        // After 4 of the 5 seconds no session has started; one more second ends the wait and the
        // session starts.
        ShadowLooper.idleMainLooper(4, TimeUnit.SECONDS);
        assertEquals(sessions, AppsFlyerLib.getInstance().getSessionCount());
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(sessions + 1, AppsFlyerLib.getInstance().getSessionCount());
        // On timeout AppsFlyer gets GDPR applicable with both consents denied, and the stored TCF
        // type becomes MANUAL.
        AppsFlyerConsent timedOut = AppsFlyerLib.getInstance().getConsentData();
        assertEquals(true, timedOut.isUserSubjectToGDPR());
        assertEquals(false, timedOut.getHasConsentForDataUsage());
        assertEquals(false, timedOut.getHasConsentForAdsPersonalization());
        assertEquals(TCFType.MANUAL, new Storage(app).readTCFType());
    }
}
