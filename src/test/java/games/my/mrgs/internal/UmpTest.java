/*
 * Checks MRGSUmp's consent flow under Robolectric. The first test reads debug settings back
 * through the wrapper. The others start the SDK against SdkServer with AppsFlyer set to wait for
 * TCF, then record MRGSUmpListener calls through a proxy that notes the method, its arguments and
 * whether it ran on the main thread. A successful consent update has to reach the listener, the
 * server as a metrics event, AppsFlyer's consent data and the consent-changed flow. A failed
 * update has to reach onError. listen() drops calls replayed from earlier events, so only calls
 * caused by the test's own actions are compared.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import com.appsflyer.AppsFlyerConsent;
import com.appsflyer.AppsFlyerLib;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.bus.CoreDelegates;
import games.my.mrgs.internal.bus.data.ConsentStatus;
import games.my.mrgs.ump.MRGSUmp;
import games.my.mrgs.ump.MRGSUmpConsentDebugSettings;
import games.my.mrgs.ump.MRGSUmpListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import kotlinx.coroutines.flow.SharedFlow;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class UmpTest {

    @Test
    public void debugSettingsReadBackThroughWrapper() {
        Application app = RuntimeEnvironment.getApplication();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        MRGSUmpConsentDebugSettings settings = MRGSUmpConsentDebugSettings.newBuilder(app)
                .setDebugGeography(1)
                .addTestDeviceHashedId("90DAD17FCFF9DC007EECF3757E79146E") // MD5 of "abc"
                .build();
        assertEquals(1, settings.getDebugGeography());
        // The device counts as a test device because the added hash matches the ANDROID_ID set
        // above.
        assertTrue(settings.isTestDevice());
    }

    /** Starts the SDK with AppsFlyer waiting for consent and opens the game's screen. */
    private static Activity start(SdkServer server) {
        server.addClient("61", "s61");
        MRGServiceParams params = new MRGServiceParams("61", "s61", MRGSPlatform.ANDROID);
        params.setHost(server.url());
        params.setUseSSL(false);
        MRGSAppsFlyerParams appsFlyer = MRGSAppsFlyerParams.init("dev-key");
        // AppsFlyer is told to wait for TCF consent, which the test later expects to reach
        // AppsFlyerLib.
        appsFlyer.setWaitForTCF(5);
        MRGService.start(RuntimeEnvironment.getApplication(), params, appsFlyer);
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** A new listener, after the replay of earlier events; it records each call, marked when on the main thread. */
    private static List<String> listen() {
        List<String> calls = new ArrayList<>();
        // One dynamic proxy serves every listener method the same way: it records the name, the
        // arguments if any, and "@main" when called on the main looper.
        MRGSUmp.getInstance().setListener((MRGSUmpListener) Proxy.newProxyInstance(UmpTest.class.getClassLoader(),
                new Class<?>[]{MRGSUmpListener.class}, (proxy, method, args) -> calls.add(method.getName()
                        + (args == null ? "" : Arrays.toString(args))
                        + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : ""))));
        // Idling runs any replayed callbacks, and the clear that follows discards them.
        shadowOf(Looper.getMainLooper()).idle();
        calls.clear();
        return calls;
    }

    private static <T> T await(Supplier<T> value) throws InterruptedException {
        // Polls up to 100 × 100 ms and may still return null, which makes the caller's next step
        // fail.
        for (int i = 0; i < 100 && value.get() == null; i++) {
            Thread.sleep(100);
        }
        return value.get();
    }

    @Test
    public void consentReachesListenerServerMetricAndAppsFlyer() throws Exception {
        SdkServer server = SdkServer.start();
        try {
            Activity activity = start(server);
            List<String> calls = listen();
            MRGSUmp.getInstance().initialize(activity, null);
            shadowOf(Looper.getMainLooper()).idle();
            // Exactly two calls in this order, both on the main thread: ready first, then the
            // received status.
            assertEquals(Arrays.asList("onReady@main", "onConsentStatusReceived@main"), calls);

            // The first batch sent to event/metrics/add/ is expected to hold the consent metric as
            // its first item.
            String batch = await(() -> server.events("event/metrics/add/").isEmpty() ? null : server.events("event/metrics/add/").get(0));
            JSONObject metric = new JSONArray(batch).getJSONObject(0);
            assertEquals(-20, metric.getInt("id"));
            assertEquals(1, metric.getInt("value3"));
            AppsFlyerConsent consent = await(() -> AppsFlyerLib.getInstance().getConsentData());
            // With no debug geography set, AppsFlyer is told the user is not subject to GDPR.
            assertEquals(false, consent.isUserSubjectToGDPR());

            // A second initialize with EEA debug geography. The consent-changed flow must still
            // replay exactly one FINISHED.
            MRGSUmp.getInstance().initialize(activity, MRGSUmpConsentDebugSettings.newBuilder(activity)
                    .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA).build());
            assertEquals(Collections.singletonList(ConsentStatus.FINISHED),
                    ((SharedFlow<?>) CoreDelegates.INSTANCE.getOnConsentChanged()).getReplayCache());
        } finally {
            server.stop();
        }
    }

    @Test
    public void failedUpdateReachesOnError() throws Exception {
        SdkServer server = SdkServer.start();
        try {
            Activity activity = start(server);
            List<String> calls = listen();
            // The stub's consent information fails the next update with code 2 and "offline",
            // which must arrive at onError as an MRGSError.
            UserMessagingPlatform.getConsentInformation(activity).setUpdateFailure(new FormError(2, "offline"));
            MRGSUmp.getInstance().initialize(activity, null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Collections.singletonList("onError[MRGSError{code=2, description='offline'}]@main"), calls);
        } finally {
            // The failure is cleared in finally so that later updates in the same environment
            // succeed.
            UserMessagingPlatform.getConsentInformation(RuntimeEnvironment.getApplication()).setUpdateFailure(null);
            server.stop();
        }
    }
}
