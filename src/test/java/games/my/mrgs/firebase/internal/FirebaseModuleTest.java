/*
 * Tests what the Firebase module logs, as recorded by ShadowFirebaseAnalytics. It covers
 * valid-purchase events from BankCheckReceipt answers and from PaymentCheckHandler, ad revenue
 * gated by the fbAdRevenueReporting config flag, and cumulative session-time milestones. Each test
 * starts MRGService against a fresh SdkServer whose app1 config has ad revenue reporting off, then
 * sets up an Activity. The shadow's lists outlive each test, so setUp stores their size in from
 * and count only looks at later entries. logged reads the bundle of the last event with a given
 * name, whichever test logged it.
 */
package games.my.mrgs.firebase.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Looper;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSMap;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.billing.internal.BillingDispatch;
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.tracker.MRGSTracker;
import games.my.mrgs.tracker.Tracker;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowFirebaseAnalytics.class)
public class FirebaseModuleTest {

    private SdkServer server;
    private ActivityController<Activity> activity;
    /** Firebase keeps one instance per process, so the log is kept too and each test reads its own part. */
    private int from;

    @Before
    public void setUp() throws Exception {
        // Taken before MRGService starts, so events caused by this test's own start are counted.
        from = ShadowFirebaseAnalytics.events.size();
        server = SdkServer.start();
        server.addClient("app1", "secret1");
        // Ad revenue starts off; the ad revenue test switches the flag on through the server
        // later.
        server.setConfig("app1", new JSONObject().put("fbAdRevenueReporting", false));
        MRGServiceParams params = new MRGServiceParams("app1", "secret1", MRGSPlatform.ANDROID);
        params.setHost(server.url());
        params.setUseSSL(false);
        MRGService.start(RuntimeEnvironment.getApplication(), params);
        // Presets the stored cumulative session time. The milestone test expects this value to
        // have passed the 30 and 60 minute marks but not the 120 minute one.
        MRGS.setUserDefaults("allSessionKey", 3700);
        activity = Robolectric.buildActivity(Activity.class).setup();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Checks the condition for up to 500 rounds of 20 ms, about 10 s, idling the main looper
     * between checks so work posted there can run. The final assert makes a timeout fail the test.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /**
     * Locks the same list the shadow locks while appending, so the sublist from from to the end is
     * read whole.
     */
    private int count(String event) {
        synchronized (ShadowFirebaseAnalytics.events) {
            List<String> events = ShadowFirebaseAnalytics.events;
            return Collections.frequency(events.subList(from, events.size()), event);
        }
    }

    /**
     * params and events are appended together, so the same index pairs an event with its bundle.
     * An event never logged gives index -1, and get throws.
     */
    private static Bundle logged(String event) {
        return ShadowFirebaseAnalytics.params.get(ShadowFirebaseAnalytics.events.lastIndexOf(event));
    }

    /**
     * Counts the BankCheckReceipt requests the server has received, whatever it answered.
     */
    private int receiptAnswers() {
        int n = 0;
        for (SdkServer.Request request : server.requests()) {
            if ("BankCheckReceipt".equals(request.query.get("action"))) n++;
        }
        return n;
    }

    /**
     * Queues a BankCheckReceipt request directly into MRGSTransferManager with SEND_NOW set. It
     * carries a Google item of 59990000 micros in EUR, quantity 2, and a POST product of 60000000
     * micros. GOOGLE_SIGNATURE is only added when signed is true.
     */
    private static void checkReceipt(String transactionId, boolean signed) throws Exception {
        MRGSMap sending = new MRGSMap("SEND_NOW", true);
        sending.put("GOOGLE_ITEM", "{\"productId\":\"gems\",\"price_amount_micros\":\"59990000\","
                + "\"price_currency_code\":\"EUR\",\"type\":\"inapp\"}");
        sending.put("GOOGLE_DATA", "{}");
        if (signed) sending.put("GOOGLE_SIGNATURE", "sig");
        sending.put("quantity", 2);
        MRGSMap post = new MRGSMap("transactionId", transactionId);
        post.put("product", new MRGSMap("price_amount_micros", 60000000));
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "BankCheckReceipt"));
        request.put("POST", post);
        request.put("SENDING_PARAMS", sending);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Test
    public void newGooglePurchaseLogsTheValidPurchaseEventsOnce() throws Exception {
        checkReceipt("t1", true);
        // Waits until the base purchase event and UniquePurchases90d have been logged equally
        // often, so every registered module has finished its set.
        await(() -> count("mrgs_valid_inapp_purchase") > 0
                && count("mrgs_valid_inapp_purchase") == count("UniquePurchases90d"));
        Thread.sleep(300);
        Bundle purchase = logged("mrgs_valid_inapp_purchase");
        // A value of 120 matches the POST product's 60000000 micros (60) times quantity 2.
        // price_local 59.99 is the item's 59990000 micros.
        assertEquals(120.0, purchase.getDouble("value"), 1e-9);
        assertEquals(59.99, purchase.getDouble("price_local"), 1e-9);
        assertEquals(1, purchase.getInt("is_first_payment"));
        // Each start in this process registered a module for the receipt: compare with the base event.
        int valid = count("mrgs_valid_inapp_purchase");
        for (String tier : Arrays.asList("mrgs_valid_inapp_5_dollars_plus", "mrgs_valid_inapp_50_dollars_plus",
                "Purchases1D", "Purchases90D", "UniquePurchases1d")) {
            assertEquals(tier, valid, count(tier));
        }
        assertEquals(0, count("mrgs_valid_inapp_100_dollars_plus"));

        // Takes the size of the whole log. It then replays the same purchase through
        // BillingDispatch, re-sends t1, and sends an unsigned t2; none of these may add an event.
        int logged = ShadowFirebaseAnalytics.events.size();
        // Google billing also hands the validated purchase to the core bus: it is not reported twice.
        BillingDispatch.dispatchValidatedPurchase("google", "t1", "{\"status\":0,\"products\":[{\"productId\":\"gems\","
                + "\"price\":59.99,\"currency\":\"EUR\",\"paymentAmount\":60,\"quantity\":2,\"status\":0}]}");
        checkReceipt("t1", true);
        checkReceipt("t2", false);
        // Three receipt requests are expected: the first t1, the repeated t1 and t2. The sleep and
        // idle give late events a chance to appear before the size is compared.
        await(() -> receiptAnswers() == 3);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(logged, ShadowFirebaseAnalytics.events.size());
    }

    @Test
    public void paymentsAndroidAddAnswerLogsOnlyFirstValidatedProducts() {
        // A product template whose status is filled in per use. In the first answer only the
        // product with status 0 counts. The answer with top-level status -1 and the text that is
        // not JSON log nothing.
        String product = "{\"productId\":\"gems\",\"price\":4.99,\"currency\":\"EUR\",\"paymentAmount\":5.5,"
                + "\"quantity\":1,\"isFirstPaymentUser\":false,\"status\":%d}";
        new PaymentCheckHandler().uploadFinished("{\"status\":0,\"products\":[" + String.format(product, 0) + ","
                + String.format(product, 1) + "]}", null);
        new PaymentCheckHandler().uploadFinished("{\"status\":-1,\"products\":[" + String.format(product, 0) + "]}", null);
        new PaymentCheckHandler().uploadFinished("not json", null);
        // Only the purchase and 5-dollar events are expected, once each. UniquePurchases1d is
        // expected not at all for these products, which set isFirstPaymentUser false.
        assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(count("mrgs_valid_inapp_purchase"),
                count("mrgs_valid_inapp_5_dollars_plus"), count("UniquePurchases1d")));
        // The logged value is paymentAmount 5.5, not the price 4.99.
        assertEquals(5.5, logged("mrgs_valid_inapp_purchase").getDouble("value"), 1e-9);
    }

    @Test
    public void adRevenueIsLoggedOnlyWithTheConfigFlagOn() throws Exception {
        // Waits for the first config so the flag is known to be off before tracking.
        await(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != null);
        MRGSTracker.trackAdRevenue("unity", "unit1", 0.5, "USD");
        // The dispatch runs before the tracker queues the event, so the event on the server means it is done.
        await(() -> {
            Tracker.getInstance().flush();
            return server.events("event/adRevenue/").size() == 1;
        });
        assertEquals(0, count("ad_impression"));

        // Turns the flag on at the server, refetches the config, and waits until the new config is
        // the latest one.
        server.setConfig("app1", new JSONObject().put("fbAdRevenueReporting", true));
        MRGSRemoteConfig.getInstance().updateConfig();
        await(() -> {
            MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
            return config != null && config.isFbAdRevenueReportingEnabled();
        });
        MRGSTracker.trackAdRevenue("unity", "unit1", 0.5, "USD");
        await(() -> count("ad_impression") == 1);
        Bundle ad = logged("ad_impression");
        assertEquals("unity", ad.getString("ad_source"));
        assertEquals(0.5, ad.getDouble("value"), 1e-9);
        assertEquals("unit1", ad.getString("ad_unit"));
    }

    @Test
    public void sessionMilestonesAreLoggedOncePerProcess() throws Exception {
        // Milestones are logged once per process, so an earlier test's start may already have
        // logged them. Counting from the very start of the log sees them wherever they came from.
        from = 0;
        await(() -> count("mrgs_cumulative_session_time_60min") == 1);
        // Pausing and stopping the activity and starting a new one must not log the milestones
        // again.
        activity.pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(1, 1, 0), Arrays.asList(count("mrgs_cumulative_session_time_30min"),
                count("mrgs_cumulative_session_time_60min"), count("mrgs_cumulative_session_time_120min")));

        // sendEvent turns the map into a Bundle, and the Integer value is read back as an int.
        MRGSFirebaseAnalytics.getInstance().sendEvent("level", Collections.singletonMap("n", (Object) 4));
        assertEquals(4, logged("level").getInt("n"));
    }
}
