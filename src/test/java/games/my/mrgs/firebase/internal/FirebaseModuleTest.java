package games.my.mrgs.firebase.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import games.my.mrgs.firebase.MRGSFirebaseAnalytics;
import games.my.mrgs.internal.MRGSTransferManager;
import games.my.mrgs.internal.config.MRGSConfig;
import games.my.mrgs.internal.config.MRGSRemoteConfig;
import games.my.mrgs.tracker.MRGSTracker;

import java.util.Arrays;
import java.util.Collections;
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

    @Before
    public void setUp() throws Exception {
        ShadowFirebaseAnalytics.events.clear();
        ShadowFirebaseAnalytics.params.clear();
        server = SdkServer.start();
        server.addClient("app1", "secret1");
        server.setConfig("app1", new JSONObject().put("fbAdRevenueReporting", false));
        MRGS.setUserDefaults("allSessionKey", 3700);
        MRGServiceParams params = new MRGServiceParams("app1", "secret1", MRGSPlatform.ANDROID);
        params.setHost(server.url());
        params.setUseSSL(false);
        MRGService.start(RuntimeEnvironment.getApplication(), params);
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    private static int count(String event) {
        synchronized (ShadowFirebaseAnalytics.events) {
            return Collections.frequency(ShadowFirebaseAnalytics.events, event);
        }
    }

    private int receiptAnswers() {
        int n = 0;
        for (SdkServer.Request request : server.requests()) {
            if ("BankCheckReceipt".equals(request.query.get("action"))) n++;
        }
        return n;
    }

    private static void checkReceipt(String transactionId, boolean signed) throws Exception {
        MRGSMap sending = new MRGSMap("SEND_NOW", true);
        sending.put("GOOGLE_ITEM", new JSONObject().put("productId", "gems").put("price_amount_micros", "59990000")
                .put("price_currency_code", "EUR").put("type", "inapp").toString());
        sending.put("GOOGLE_DATA", "{\"orderId\":\"" + transactionId + "\"}");
        if (signed) sending.put("GOOGLE_SIGNATURE", "sig");
        sending.put("quantity", 2);
        MRGSMap post = new MRGSMap("transactionId", transactionId);
        post.put("transactionIdentifier", "gems");
        post.put("product", new MRGSMap("price_amount_micros", 60000000));
        MRGSMap request = new MRGSMap("GET", new MRGSMap("action", "BankCheckReceipt"));
        request.put("POST", post);
        request.put("SENDING_PARAMS", sending);
        MRGSTransferManager.addToSendingBuffer(request);
    }

    @Test
    public void newGooglePurchaseLogsTheValidPurchaseEventsOnce() throws Exception {
        checkReceipt("t1", true);
        await(() -> count("mrgs_valid_inapp_purchase") == 1 && count("mrgs_valid_inapp_50_dollars_plus") == 1);
        Bundle purchase = ShadowFirebaseAnalytics.params.get(ShadowFirebaseAnalytics.events.indexOf("mrgs_valid_inapp_purchase"));
        assertEquals(120.0, purchase.getDouble("value"), 1e-9);
        assertEquals("USD", purchase.getString("currency"));
        assertEquals(59.99, purchase.getDouble("price_local"), 1e-9);
        assertEquals("EUR", purchase.getString("currency_local"));
        assertEquals(1, purchase.getInt("is_first_payment"));
        assertEquals(1, count("mrgs_valid_inapp_5_dollars_plus") + count("mrgs_valid_inapp_10_dollars_plus") - 1);
        assertEquals(0, count("mrgs_valid_inapp_100_dollars_plus"));
        assertEquals(1, count("Purchases1D") + count("UniquePurchases90d") - 1);

        int logged = ShadowFirebaseAnalytics.events.size();
        checkReceipt("t1", true);
        checkReceipt("t2", false);
        await(() -> receiptAnswers() == 3);
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(logged, ShadowFirebaseAnalytics.events.size());
    }

    @Test
    public void adRevenueIsLoggedOnlyWithTheConfigFlagOn() throws Exception {
        await(() -> MRGSRemoteConfig.getInstance().getLatestConfig() != null);
        MRGSTracker.trackAdRevenue("unity", "unit1", 0.5, "USD");
        await(() -> server.requests().toString().contains("event/adRevenue") || forceFlush());
        assertEquals(0, count("ad_impression"));

        server.setConfig("app1", new JSONObject().put("fbAdRevenueReporting", true));
        MRGSRemoteConfig.getInstance().updateConfig();
        await(() -> {
            MRGSConfig config = MRGSRemoteConfig.getInstance().getLatestConfig();
            return config != null && config.isFbAdRevenueReportingEnabled();
        });
        MRGSTracker.trackAdRevenue("unity", "unit1", 0.5, "USD");
        await(() -> count("ad_impression") == 1);
        Bundle ad = ShadowFirebaseAnalytics.params.get(ShadowFirebaseAnalytics.events.indexOf("ad_impression"));
        assertEquals("unity", ad.getString("ad_source"));
        assertEquals(0.5, ad.getDouble("value"), 1e-9);
        assertEquals("unit1", ad.getString("ad_unit"));
    }

    private static boolean forceFlush() {
        games.my.mrgs.tracker.Tracker.getInstance().flush();
        return false;
    }

    @Test
    public void sessionMilestonesAreLoggedOncePerProcess() throws Exception {
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        await(() -> count("mrgs_cumulative_session_time_60min") == 1);
        assertEquals(Arrays.asList(1, 0), Arrays.asList(count("mrgs_cumulative_session_time_30min"),
                count("mrgs_cumulative_session_time_120min")));
        activity.pause().stop();
        Robolectric.buildActivity(Activity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, count("mrgs_cumulative_session_time_30min"));

        MRGSFirebaseAnalytics.getInstance().sendEvent("level", Collections.singletonMap("n", (Object) 4));
        assertEquals(1, count("level"));
        assertFalse(ShadowFirebaseAnalytics.events.contains("mrgs_valid_inapp_purchase"));
    }
}
