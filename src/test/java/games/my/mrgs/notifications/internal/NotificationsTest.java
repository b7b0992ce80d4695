/*
 * Drives the SDK's notification handling under Robolectric against a local stub server. Local
 * pushes are scheduled through the shadow AlarmManager and fired by sending the alarm's
 * PendingIntent. Remote pushes are fed straight into the FCM service, and the test then checks the
 * notifications that appear and the tracking requests sent. setUp starts the SDK again with the
 * server's address before every test, but the server is started once and kept, so its request log
 * grows across the class. Tests that need the game in the foreground call setup() on the activity
 * controller built in setUp.
 */
package games.my.mrgs.notifications.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import games.my.mrgs.MRGSPlatform;
import games.my.mrgs.MRGService;
import games.my.mrgs.R;
import games.my.mrgs.MRGServiceParams;
import games.my.mrgs.internal.MRGServiceImpl;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;

import java.util.Date;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import stubserver.SdkServer;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    /**
     * Static and never stopped, so requests() also holds requests from earlier tests; checks match
     * on push ids or token values that only one test uses.
     */
    private static SdkServer server;

    private Application app;
    private ActivityController<Activity> activity;

    @Before
    public void setUp() throws Exception {
        if (server == null) {
            server = SdkServer.start();
        }
        app = RuntimeEnvironment.getApplication();
        ((MRGServiceImpl) MRGService.getInstance()).onAppBackground();
        MRGServiceParams params = new MRGServiceParams("app-1", "secret", MRGSPlatform.ANDROID);
        params.setHost(server.url());
        params.setUseSSL(false);
        MRGService.start(app, params);
        activity = Robolectric.buildActivity(Activity.class);
    }

    /**
     * Polls for up to about 5 seconds (100 rounds of 50 ms). Each round idles the main looper so
     * posted SDK work can run. A request matches when its query action equals the action and its
     * form has key=value.
     */
    private static SdkServer.Request awaitRequest(String action, String key, String value) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            for (SdkServer.Request request : server.requests()) {
                if (action.equals(request.query.get("action")) && value.equals(request.form.get(key))) {
                    return request;
                }
            }
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        throw new AssertionError(action + " with " + key + "=" + value + " not received");
    }

    private static NotificationManager notifications() {
        return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    @Test
    public void scheduledLocalNotificationFiresReceiverAndIsShown() throws Exception {
        // Due 60 seconds ahead, so it is scheduled as an alarm rather than shown at once; the
        // alarm's trigger time must equal the push date exactly.
        MRGSPushNotification push = new MRGSPushNotification(7, "Daily bonus", "Come back!",
                new Date(System.currentTimeMillis() + 60_000));
        push.setBadgeNumber(3);
        push.setChannelId("rewards");
        MRGSPushNotificationHandler.getInstance().addLocalPush(push);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(push.getDate().getTime(), alarm.getTriggerAtMs());
        // Sending the alarm's PendingIntent stands in for the alarm going off, and idling the main
        // looper lets the receiver post notification 7.
        alarm.operation.send();
        ShadowLooper.idleMainLooper();

        Notification shown = shadowOf(notifications()).getNotification(7);
        assertNotNull(shown);
        assertEquals("Daily bonus", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Come back!", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals(3, shown.number);
        assertEquals("rewards", shown.getChannelId());
        assertNotEquals(0, shown.getSmallIcon().getResId());
    }

    @Test
    public void notificationDueMinutesAgoIsScheduledAndOneDueOverAWeekAgoIsDropped() {
        // 1,200,000 ms is 20 minutes in the past. The second push is 8 days older still, so only
        // the first may be scheduled, and at its original past time.
        long due = System.currentTimeMillis() - 1_200_000;
        MRGSPushNotificationHandler.getInstance().addLocalPush(new MRGSPushNotification(9, "Late", "Twenty minutes", new Date(due)));
        MRGSPushNotificationHandler.getInstance().addLocalPush(new MRGSPushNotification(10, "Old", "Eight days",
                new Date(due - 8 * 24 * 3600_000L)));

        List<ShadowAlarmManager.ScheduledAlarm> alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms();
        assertEquals(1, alarms.size());
        assertEquals(due, alarms.get(0).getTriggerAtMs());
    }

    /**
     * Takes data as key, value pairs; an odd count would index past the end at data[i + 1]. Calls
     * onMessageReceived directly on a Robolectric-built service.
     */
    private static MRGSFCMIntentService receive(String... data) {
        RemoteMessage.Builder message = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        for (int i = 0; i < data.length; i += 2) {
            message.addData(data[i], data[i + 1]);
        }
        MRGSFCMIntentService service = Robolectric.setupService(MRGSFCMIntentService.class);
        service.onMessageReceived(message.build());
        return service;
    }

    @Test
    public void pushDataMessageIsShownAndItsDeliverySent() throws Exception {
        activity.setup();
        // Message 41 carries the af-uinstall-tracking flag and must not be shown; message 42 is
        // ordinary and must be shown and reported as delivered.
        receive("af-uinstall-tracking", "true", "message", "silent", "pushArtikulId", "41");
        receive("title", "News", "message", "A new event!", "pushArtikulId", "42");

        assertNull(shadowOf(notifications()).getNotification(41));
        Notification shown = shadowOf(notifications()).getNotification(42);
        assertEquals("News", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A new event!", shown.extras.getString(Notification.EXTRA_TEXT));
        awaitRequest("PushNotificationDidDelivered", "pushArtikulId", "42");
    }

    @Test
    public void newTokenIsStoredUntilStartThenSentAndSentAtOnceWhenActive() throws Exception {
        MRGSFCMIntentService service = Robolectric.setupService(MRGSFCMIntentService.class);
        service.onNewToken("stored-token");
        // Waits 300 ms to show that no request carries the token before the activity starts. The
        // token must then go out after setup(), and a later token must be sent straight away.
        // After that the store must be empty.
        Thread.sleep(300);
        assertTrue(server.requests().stream().noneMatch(r -> "stored-token".equals(r.form.get("deviceToken"))));

        activity.setup();
        awaitRequest("deviceToken", "deviceToken", "stored-token");
        service.onNewToken("live-token");
        awaitRequest("deviceToken", "deviceToken", "live-token");
        assertNull(NotificationTokenStore.INSTANCE.getPushToken());
    }

    /**
     * Registers a launcher activity with a MAIN/LAUNCHER filter so the SDK can build the
     * notification's tap intent. The notification id read back equals the pushArtikulId, as with
     * 41 and 42 above. Returns the intent inside the notification's content PendingIntent.
     */
    private Intent tapPush(String pushId) {
        ComponentName launcher = new ComponentName(app, Activity.class);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, filter);
        receive("message", "Tap me", "pushArtikulId", pushId);
        Notification shown = shadowOf(notifications()).getNotification(Integer.parseInt(pushId));
        return shadowOf(shown.contentIntent).getSavedIntent();
    }

    @Test
    public void clickOnAPushIsTrackedWhenItOpensTheApp() throws Exception {
        // Starting an activity with the tapped intent is what must produce the click request.
        Robolectric.buildActivity(Activity.class, tapPush("43")).setup();
        awaitRequest("clickPushNotification", "pushArtikulId", "43");
    }

    @Test
    public void tapWhileTheGameIsActiveSendsOneClick() throws Exception {
        activity.setup();
        // With the game already active, the tap activity is paused and resumed as well. The 500 ms
        // wait and idle give a second click request time to appear before the count must still be
        // exactly one.
        Robolectric.buildActivity(Activity.class, tapPush("44")).setup().pause().resume();
        awaitRequest("clickPushNotification", "pushArtikulId", "44");
        Thread.sleep(500);
        ShadowLooper.idleMainLooper();
        assertEquals(1, server.requests().stream().filter(r -> "44".equals(r.form.get("pushArtikulId"))
                && "clickPushNotification".equals(r.query.get("action"))).count());
    }

    @Test
    public void localNotificationCarriesSoundGroupLargeIconAndCustomView() throws Exception {
        // Checks several extras at once. The sound name becomes an android.resource raw URI on the
        // notification's channel. The group title appears on a summary notification posted with
        // tag "chests" and id 0. The custom layout is inflated into a FrameLayout so its text and
        // image can be inspected.
        MRGSPushNotification push = new MRGSPushNotification(8, "Chest", "Open it", new Date(System.currentTimeMillis() + 60_000));
        push.setSound("chime");
        push.setGroupId("chests");
        push.setGroupTitle("Chests");
        push.setLargeIcon("ic_call_answer");
        push.setCustomViewId(R.layout.notification_action);
        push.setCustomImage(R.id.action_image, R.drawable.ic_call_decline);
        push.setCustomText(R.id.action_text, R.string.call_notification_answer_action);
        MRGSPushNotificationHandler.getInstance().addLocalPush(push);
        shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().operation.send();
        ShadowLooper.idleMainLooper();

        Notification shown = shadowOf(notifications()).getNotification(8);
        assertEquals("android.resource://games.my.mrgs/raw/chime",
                notifications().getNotificationChannel(shown.getChannelId()).getSound().toString());
        assertEquals("chests", shown.getGroup());
        assertEquals("Chests", shadowOf(notifications()).getNotification("chests", 0).extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(shown.getLargeIcon());
        View view = shown.contentView.apply(app, new FrameLayout(app));
        assertEquals("Answer", ((TextView) view.findViewById(R.id.action_text)).getText().toString());
        assertEquals(R.drawable.ic_call_decline, shadowOf(((ImageView) view.findViewById(R.id.action_image)).getDrawable()).getCreatedFromResId());
    }
}
