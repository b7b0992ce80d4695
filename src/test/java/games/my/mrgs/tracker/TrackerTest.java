/*
 * Tests how the tracker batches events and sends them to a stub server: one batch per endpoint,
 * and the request bodies are read back as JSON arrays. Each test starts the SDK, starts an
 * activity and flushes. It then watches the private per-endpoint queue through reflection and the
 * server's per-endpoint log, driving timers by idling the main looper.
 */
package games.my.mrgs.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.MRGService;
import games.my.mrgs.MRGServiceParams;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

import org.json.JSONArray;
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

/** MRGS.timeUnix reads the Robolectric clock here, so the 60-second flush is reached by idling the main looper. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "games.my.mrgs.MRGS")
public class TrackerTest {

    private SdkServer server;
    private ActivityController<Activity> activity;

    @Before
    public void setUp() throws Exception {
        // Sets the Robolectric clock to the real time, so event times are current Unix seconds,
        // which the eventTime > 1700000000 check needs.
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        server = SdkServer.start();
        // Registers the same app id and secret that the params below use.
        server.addClient("app1", "secret1");
        MRGServiceParams params = new MRGServiceParams("app1", "secret1", MRGSPlatform.ANDROID);
        params.setHost(server.url());
        params.setUseSSL(false);
        MRGService.start(RuntimeEnvironment.getApplication(), params);
        activity = Robolectric.buildActivity(Activity.class).setup();
        // Flushes whatever start and activity setup queued, so queued() counts only the test's own
        // events.
        Tracker.getInstance().flush();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * Polls for up to about 10 seconds (500 rounds of 20 ms), idling the main looper each round,
     * then asserts once more so a timeout fails.
     */
    private static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** Events recorded and waiting for a flush, over all endpoints. */
    @SuppressWarnings("unchecked")
    private static int queued() throws Exception {
        Field field = Tracker.class.getDeclaredField("events");
        field.setAccessible(true);
        // The map is keyed by endpoint. The count is taken while holding the map's own lock, so it
        // cannot change partway through.
        Map<String, List<JSONObject>> events = (Map<String, List<JSONObject>>) field.get(Tracker.getInstance());
        synchronized (events) {
            int n = 0;
            for (List<JSONObject> list : events.values()) n += list.size();
            return n;
        }
    }

    /**
     * Each stored body is one batch sent as a JSON array.
     */
    private List<JSONArray> batches(String endpoint) throws Exception {
        List<JSONArray> result = new ArrayList<>();
        for (String body : server.events(endpoint)) result.add(new JSONArray(body));
        return result;
    }

    @Test
    public void eventsGoInOneEnrichedBatchPerEndpointWhenTheAppGoesToBackground() throws Exception {
        MRGSUsers.getInstance().setUserId("user7");
        Map<String, Object> defaults = new HashMap<>();
        defaults.put("build", "b1");
        MRGSTracker.setDefaultEventParameters(defaults);
        MRGSTracker.trackEvent("level_up", Collections.singletonMap("level", 3));
        MRGSTracker.trackEvent("mrgs_sdk_self_diagnostic", Collections.singletonMap("problem", "x"));
        Tracker.getInstance().trackEvent(new MRGSTrackerChatMessageEvent("hi"));
        MRGSTrackerProfile profile = new MRGSTrackerProfile();
        profile.setValue("level", 5);
        Tracker.getInstance().trackProfile(profile);
        MRGSTrackerUserProfile userProfile = new MRGSTrackerUserProfile();
        userProfile.setValue("level", 6);
        Tracker.getInstance().trackUserProfile(userProfile);
        MRGSTracker.trackAdRevenue("unity", "unit1", 0.25, "USD");
        // Six events across five endpoints. The profile and user profile both go to
        // event/custom/profile/, so the two batches there hold levels 5 + 6 = 11. The
        // self-diagnostic event goes to event/stat/ without an eventName.
        await(() -> queued() == 6);
        assertTrue(server.events("event/custom/").isEmpty());

        // Pausing and stopping the only activity sends the app to the background, and every queue
        // must then be sent.
        activity.pause().stop();
        await(() -> server.events("event/adRevenue/").size()
                + server.events("event/custom/profile/").size() + server.events("event/chat/add/").size()
                + server.events("event/stat/").size() + server.events("event/custom/").size() == 5);

        JSONObject custom = batches("event/custom/").get(0).getJSONObject(0);
        assertEquals(1, batches("event/custom/").size());
        assertEquals("level_up", custom.getString("eventName"));
        assertEquals("b1", custom.getString("build"));
        assertEquals("user7", custom.getString("userId"));
        assertFalse(custom.getString("openUDID").isEmpty());
        assertTrue(custom.getLong("eventTime") > 1700000000);
        JSONObject stat = batches("event/stat/").get(0).getJSONObject(0);
        assertEquals("x", stat.getString("problem"));
        assertFalse(stat.has("eventName"));
        assertEquals("hi", batches("event/chat/add/").get(0).getJSONObject(0).getString("message"));
        JSONArray profiles = batches("event/custom/profile/").get(0);
        assertEquals(11, profiles.getJSONObject(0).getInt("level") + profiles.getJSONObject(1).getInt("level"));
        JSONObject ad = batches("event/adRevenue/").get(0).getJSONObject(0);
        assertEquals("unity", ad.getString("monetizationNetwork"));
        assertEquals("unit1", ad.getString("adUnit"));
    }

    @Test
    public void batchesLeaveAtTwentyEventsOrAfterSixtySeconds() throws Exception {
        // Nineteen events stay queued and the twentieth sends a batch of 20. A single event then
        // waits: 50 seconds of idling is not enough, but 11 more (61 s) passes the 60-second
        // flush.
        for (int i = 0; i < 19; i++) MRGSTracker.trackEvent("tap", null);
        await(() -> queued() == 19);
        assertTrue(server.events("event/custom/").isEmpty());
        MRGSTracker.trackEvent("tap", null);
        await(() -> server.events("event/custom/").size() == 1);
        assertEquals(20, batches("event/custom/").get(0).length());

        MRGSTracker.trackEvent("tap", null);
        await(() -> queued() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(50));
        // Gives a wrongly sent batch time to reach the server before checking that there is still
        // only one.
        Thread.sleep(300);
        assertEquals(1, server.events("event/custom/").size());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
        await(() -> server.events("event/custom/").size() == 2);
        assertEquals(1, batches("event/custom/").get(1).length());
    }

    @Test
    public void oversizedAndEndpointlessEventsAreSkippedAndMrgsStatsReachTheListenerOnTheMainThread() throws Exception {
        List<String> heard = new ArrayList<>();
        Tracker.getInstance().setOnStatEventListener((name, params) -> {
            // The listener must run on the main thread; a failed assert here throws inside the
            // callback.
            assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
            heard.add(name + " " + params.get("score") + " " + params.containsKey("customParams"));
        });
        // A blob of 140,000 chars makes an oversized event that is dropped. mrgs_custom_endpoint
        // without mrgs_endpoint is dropped too, and with it the event goes to event/own/. Both
        // stats queue to event/stat/, but only mrgs_stat reaches the listener, and without
        // customParams. So 3 events stay queued.
        char[] big = new char[140000];
        java.util.Arrays.fill(big, 'x');
        MRGSTracker.trackEvent("huge", Collections.singletonMap("blob", new String(big)));
        MRGSTracker.trackEvent("mrgs_custom_endpoint", Collections.singletonMap("a", 1));
        MRGSTracker.trackEvent("mrgs_custom_endpoint", Collections.singletonMap("mrgs_endpoint", "event/own/"));
        Tracker.getInstance().trackStat("game_stat", Collections.singletonMap("score", 1));
        Tracker.getInstance().trackStat("mrgs_stat", Collections.singletonMap("score", 2));
        await(() -> queued() == 3);
        await(() -> heard.size() == 1);
        assertEquals("mrgs_stat 2 false", heard.get(0));

        Tracker.getInstance().flush();
        await(() -> server.events("event/own/").size() == 1 && server.events("event/stat/").size() == 1);
        assertEquals(2, batches("event/stat/").get(0).length());
        assertTrue(server.events("event/custom/").isEmpty());
    }
}
