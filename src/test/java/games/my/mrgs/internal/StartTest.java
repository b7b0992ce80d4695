/*
 * Exercises the SDK start path end to end under Robolectric against a local stub server. Each test
 * gets a fresh SdkServer that knows client "app1", starts MRGService, and then polls the server's
 * recorded requests for config fetches, session runs and exits, and integration checks. A start
 * can take its options from params, from what an earlier start saved, or from an MRGService.xml
 * asset. otherRun packs that asset into a temporary APK and wraps the shared application, so a
 * second start looks like a new process over the same storage. Activity lifecycles are driven
 * through ActivityController, and the main looper is idled so that posted work runs.
 */
package games.my.mrgs.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.content.res.AssetManager;
import android.os.Looper;

import com.huawei.hms.ads.identifier.AdvertisingIdClient;
import com.huawei.hms.opendevice.OpenDevice;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.integration.MRGSIntegrationCheck;
import games.my.mrgs.internal.settings.MRGSSettings;
import games.my.mrgs.internal.utils.DeviceUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * A new stub per test, created in setUp and stopped in tearDown, so requests() holds only what
     * the current test caused.
     */
    private SdkServer server;

    @Before
    public void setUp() throws Exception {
        server = SdkServer.start();
        // These credentials match the ones that params() and the XML options in the tests send.
        server.addClient("app1", "secret1");
        server.setConfig("app1", new JSONObject().put("fbAdRevenueReporting", true));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Another run of the host app: an Application of its own over the same storage, with the asset given. */
    private static Application otherRun(String mrgsXml) throws Exception {
        // The shared base context keeps preferences and files the same as the test application's,
        // which is what lets a later start read what an earlier one saved.
        Application base = RuntimeEnvironment.getApplication();
        AssetManager assets = null;
        // With null there is no asset, and getAssets falls through to the base application's
        // assets.
        if (mrgsXml != null) {
            // The XML goes in as the zip entry assets/MRGService.xml so that an AssetManager can
            // open the file as an APK path.
            File apk = File.createTempFile("assets", ".apk");
            try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
                zip.putNextEntry(new ZipEntry("assets/MRGService.xml"));
                zip.write(mrgsXml.getBytes(StandardCharsets.UTF_8));
            }
            // The manager is built reflectively and given only the temporary APK, so only this
            // wrapper sees the asset.
            assets = AssetManager.class.newInstance();
            assets.addAssetPath(apk.getPath());
        }
        // An effectively final copy, so the anonymous class can capture it.
        final AssetManager own = assets;
        return new Application() {
            {
                // The instance initializer attaches the shared base context as soon as the wrapper
                // is constructed.
                attachBaseContext(base);
            }

            @Override
            public Context getApplicationContext() {
                // Returning itself keeps the SDK on this wrapper, so the getAssets override
                // applies instead of the base application's assets.
                return this;
            }

            @Override
            public AssetManager getAssets() {
                return own != null ? own : super.getAssets();
            }
        };
    }

    /**
     * Options for app1 pointed at the stub over plain HTTP, because the stub has no TLS.
     */
    private static MRGServiceParams params(SdkServer server) {
        MRGServiceParams params = new MRGServiceParams("app1", "secret1", MRGSPlatform.ANDROID);
        params.setHost(server.url());
        params.setUseSSL(false);
        return params;
    }

    /** The n-th (from 0) request the server got for the action or path, waited for. */
    private SdkServer.Request await(String actionOrPath, int n) throws InterruptedException {
        // Polls for up to 100 rounds of 100 ms, about ten seconds. Each round first idles the main
        // looper, so callbacks posted there can send their requests.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            List<SdkServer.Request> found = new ArrayList<>();
            for (SdkServer.Request request : server.requests()) {
                // A request matches by its action query parameter, as for applicationRun, or by
                // its exact path, as for /api/app1/config.
                if (actionOrPath.equals(request.query.get("action")) || actionOrPath.equals(request.path)) {
                    found.add(request);
                }
            }
            // n counts from 0, so await(x, 1) waits until at least two matching requests have
            // arrived.
            if (found.size() > n) {
                return found.get(n);
            }
            Thread.sleep(100);
        }
        throw new AssertionError("no " + actionOrPath + " #" + n + " in " + server.requests());
    }

    @Test
    public void startReachesTheServerAndBackgroundingEndsTheSession() throws Exception {
        MRGService.start(RuntimeEnvironment.getApplication(), params(server));
        MRGServiceImpl service = (MRGServiceImpl) MRGService.getInstance();
        assertTrue(service.isInitialized());
        // The first config fetch shows that the start reached the server.
        await("/api/app1/config", 0);
        // Each module present is loaded, but one whose init fails (analytics without its params).
        assertTrue(service.getModule(MRGSModules.AUTHENTICATION) != null && service.getModule(MRGSModules.BILLING) != null);
        assertNull(service.getModule(MRGSModules.ANALYTICS));
        // The Firebase module and the Firebase provider must be one and the same object.
        assertSame(service.getModule(MRGSModules.FIREBASE), service.getFirebaseProvider());

        // setup() runs create, start and resume, so the SDK must see the app as active with this
        // activity as the current one.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        assertTrue(MRGService.getInstance().isAppActive());
        assertSame(activity.get(), MRGService.getInstance().getCurrentActivity());
        JSONObject run = new JSONObject(await("applicationRun", 0).form.get("application"));
        // On fresh storage the first run reports isFirstLaunch as 1.
        assertEquals(1, run.getInt("isFirstLaunch"));

        // The day changes while the app runs: today's session time restarts at the next resume.
        MRGS.setUserDefaults("todaySessionKey", 500);
        MRGS.setUserDefaults("currentDayKey", MRGS.day() - 1);
        // The resume after the day key was moved back sees a new day, so today's session time
        // restarts from the stored 500.
        activity.pause().resume();
        // Stopping the only activity sends the app to the background, which is what triggers
        // applicationExit.
        activity.pause().stop();
        assertFalse(MRGService.getInstance().isAppActive());
        assertNull(MRGService.getInstance().getCurrentActivity());
        SdkServer.Request exit = await("applicationExit", 0);
        int session = Integer.parseInt(exit.form.get("session"));
        int today = Integer.parseInt(exit.form.get("todaySession"));
        // The session lies within today's time, and today's time within the total. A today value
        // under 500 proves the reset at the resume.
        assertTrue(session >= 0 && session <= today && today < 500);
        assertTrue(today <= Integer.parseInt(exit.form.get("allSession")));
        assertTrue(new JSONObject(exit.form.get("application")).has("applicationBundleIdentifier"));

        // A later foreground is a new session of a registered app.
        activity.start().resume();
        // The second run leaves out isFirstLaunch altogether rather than sending 0.
        assertFalse(new JSONObject(await("applicationRun", 1).form.get("application")).has("isFirstLaunch"));
        assertTrue(MRGService.getInstance().getServerTime() > 0);
    }

    @Test
    public void anActivityShownBeforeTheStartIsFollowedThroughTheInitProvider() throws Exception {
        // Android creates the provider the manifest declares when the process starts; Robolectric leaves it to the test.
        ProviderInfo provider = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveContentProvider("games.my.mrgs.initprovider", 0);
        Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class));
        // The activity is shown before the start. The provider set up above is what lets the start
        // see the app as already active.
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        MRGService.start(RuntimeEnvironment.getApplication(), params(server));
        assertTrue(MRGService.getInstance().isAppActive());
        await("applicationRun", 0);

        // A start with nothing shown: the session check fails, and its report says the provider ran.
        activity.pause().stop();
        // A new wrapper application with no asset, started while no activity is shown.
        MRGService.start(otherRun(null), params(server));
        // Advancing the main looper by 61 seconds lets delayed work run, including the
        // self-diagnostic whose report is read from the MRGService log tag.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(61));
        String report = ShadowLog.getLogsForTag("MRGService").stream().map(item -> item.msg)
                .filter(msg -> msg.startsWith("SelfDiagnostic: test: TRACKING_SESSIONS")).findFirst().get();
        // The report has to show that the provider's init ran with an application and started the
        // session watcher.
        assertTrue(report, report.contains("\"init_provider\":{\"init_called\":true,\"with_application\":true,"
                + "\"session_watcher_initialization_called\":true}"));
    }

    @Test
    public void huaweiStartReportsTheIdsHmsGives() throws Exception {
        // Values that the HMS stubs hand back when the SDK asks for the ids.
        AdvertisingIdClient.setAdvertisingIdInfo(new AdvertisingIdClient.Info("oaid-1", true));
        OpenDevice.setOdid("odid-1");
        MRGServiceParams params = new MRGServiceParams("app1", "secret1", MRGSPlatform.HUAWEI);
        params.setHost(server.url());
        params.setUseSSL(false);
        MRGService.start(RuntimeEnvironment.getApplication(), params);
        // The start asks HMS for both ids in the background; the session's report follows.
        for (int i = 0; i < 100 && !(DeviceUtils.hasAdvertisingId() && DeviceUtils.hasVendorId()); i++) {
            Thread.sleep(50);
        }
        Robolectric.buildActivity(Activity.class).setup();
        SdkServer.Request run = await("applicationRun", 0);
        assertEquals("oaid-1", run.form.get("advertisingIdentifier"));
        assertEquals("odid-1", run.form.get("identifierForVendor"));
    }

    @Test
    public void secondStartReadsTheSavedOptions() throws Exception {
        // The first start runs on a wrapper with no asset, and its options are saved to the shared
        // storage.
        MRGService.start(otherRun(null), params(server));
        await("/api/app1/config", 0);
        // The next process knows nothing but what the first one saved.
        ((MRGServiceImpl) MRGService.getInstance()).getHost().setHost("");
        ((MRGSApplicationImpl) MRGSApplication.getInstance()).setAppId(null);

        // A start given only a context has to restore everything from the saved options. The true
        // return, the app id and a second config fetch all show that it did.
        assertTrue(MRGService.start(RuntimeEnvironment.getApplication()));
        assertEquals("app1", MRGSApplication.getInstance().getAppId());
        await("/api/app1/config", 1);
    }

    @Test
    public void startFromMRGServiceXmlAndFromAMalformedOne() throws Exception {
        // The XML sets debuggable and includes ExternalSDK. The checkIntegration request that
        // follows is expected to list AppsFlyer 6.16.1 in sdkVersions.
        assertTrue(MRGService.start(otherRun("<MRGService><Options appId=\"app1\" appSecret=\"secret1\" host=\""
                + server.url() + "\" useSSL=\"false\" debuggable=\"true\"/><ExternalSDK/></MRGService>")));
        assertTrue(MRGService.getInstance().isInitialized());
        await("/api/app1/config", 0);
        assertEquals("6.16.1", new JSONObject(await("checkIntegration", 0).form.get("sdkVersions")).getString("AppsFlyer"));

        // A truncated document that cannot be parsed as XML.
        Application broken = otherRun("<MRGService><Options appId=\"app1\">");
        assertFalse(MRGSSettings.getDefault().readXmlConfig(broken, "", ""));
        // Clearing the log leaves only this start's messages to search.
        ShadowLog.clear();
        // Falls back to the options the first start saved, and says why.
        assertTrue(MRGService.start(broken));
        String said = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("MRGService")) {
            // Keeps the last message that carries the prefix.
            said = item.msg.startsWith("MRGService couldn't use assets/MRGService.xml: ") ? item.msg : said;
        }
        // The text after the prefix is the problem itself. It must start with "MRGService.xml: ",
        // appear in the integration problems, and be sent in the second checkIntegration request.
        String problem = said.substring("MRGService couldn't use assets/MRGService.xml: ".length());
        assertTrue(problem, problem.startsWith("MRGService.xml: "));
        assertTrue(MRGSIntegrationCheck.getInstance().getProblems().contains(problem));
        assertTrue(await("checkIntegration", 1).form.get("problems").contains("MRGService.xml: "));
    }
}
