package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.provider.Settings;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGService;
import games.my.mrgs.ump.MRGSUmp;
import games.my.mrgs.ump.MRGSUmpConsentDebugSettings;
import games.my.mrgs.ump.MRGSUmpListener;
import games.my.mrgs.ump.internal.MRGSUmpImpl;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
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
                .addTestDeviceHashedId("900150983CD24FB0D6963F7D28E17F72") // MD5 of "abc"
                .build();
        assertEquals(1, settings.getDebugGeography());
        assertTrue(settings.isTestDevice());
    }

    @Test
    public void lateListenerGetsReplayOnMainThreadAndMetricIsSentOnceAfterReady() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        MRGServiceImpl.setAppContext(app);
        SdkServer server = SdkServer.start();
        try {
            MRGSHost host = ((MRGServiceImpl) MRGService.getInstance()).getHost();
            host.setUseSSL(false);
            host.setHost(server.url());
            ((MRGSApplicationImpl) MRGSApplication.getInstance()).setAppId("61");
            ((MRGSApplicationImpl) MRGSApplication.getInstance()).setAppSecret("s61");
            server.addClient("61", "s61");

            MRGSUmpImpl ump = (MRGSUmpImpl) MRGSUmp.getInstance();
            ump.onConsentStatusReceived(3);
            Thread.sleep(300);
            assertTrue(server.events("event/metrics/add/").isEmpty());
            ump.onReady();

            List<String> calls = new ArrayList<>();
            ump.setListener((MRGSUmpListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                    new Class<?>[]{MRGSUmpListener.class}, (proxy, method, args) ->
                            calls.add(method.getName() + (Looper.myLooper() == Looper.getMainLooper() ? "@main" : ""))));
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(Arrays.asList("onReady@main", "onConsentStatusReceived@main"), calls);

            for (int i = 0; i < 100 && server.events("event/metrics/add/").isEmpty(); i++) {
                Thread.sleep(100);
            }
            Thread.sleep(300);
            List<String> batches = server.events("event/metrics/add/");
            assertEquals(1, batches.size());
            JSONObject metric = new JSONArray(batches.get(0)).getJSONObject(0);
            assertEquals(-20, metric.getInt("id"));
            assertEquals(3, metric.getInt("value3"));
        } finally {
            server.stop();
        }
    }
}
