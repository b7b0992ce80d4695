/*
 * Holds the module's ready flag and the singleton returned by
 * MRGSPushNotificationHandler.getInstance. initialize sets the flag while MRGService has an app
 * context. addLocalPush does nothing until then, and afterwards it schedules a wake-up alarm for a
 * broadcast intent built by NotificationUtils. onActivityIntent and onAppStart pass click, pending
 * and show-error data to NotificationTracker; onAppStart does so only once an app id is set.
 */
package games.my.mrgs.notifications.internal;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import games.my.mrgs.MRGSApplication;
import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGService;
import games.my.mrgs.notifications.MRGSPushNotification;
import games.my.mrgs.notifications.MRGSPushNotificationHandler;
import games.my.mrgs.utils.MRGSStringUtils;

/**
 * State of the notifications module, which the push service and the local-notification receiver
 * bring up when the SDK never ran in their process.
 */
public final class NotificationCenterImpl extends MRGSPushNotificationHandler {

    private static final String TAG = "MRGSNotificationCenter";
    private static final NotificationCenterImpl INSTANCE = new NotificationCenterImpl();

    /**
     * Static and volatile, so a write by initialize on one thread is seen by addLocalPush and the
     * module on others. Nothing here resets it to false.
     */
    private static volatile boolean initialized;

    private NotificationCenterImpl() {}

    public static NotificationCenterImpl getInstance() {
        return INSTANCE;
    }

    static boolean isInitialized() {
        return initialized;
    }

    /**
     * Takes the context from MRGService.getAppContext(); returns whether the module is ready.
     */
    static boolean initialize() {
        if (MRGService.getAppContext() == null) {
            MRGSLog.error(TAG + " initialize failed, cause: no app context");
            return false;
        }
        // The flag only records that a context existed when initialize ran, which is why
        // addLocalPush checks the context again.
        initialized = true;
        return true;
    }

    /**
     * Notifications already past their date (see NotificationUtils.isNotificationExpired) are
     * dropped; an alarm of the same id is replaced.
     */
    @Override
    public void addLocalPush(MRGSPushNotification notification) {
        Context context = MRGService.getAppContext();
        // Both checks are needed: a context alone is not enough without an earlier successful
        // initialize.
        if (!initialized || context == null) {
            MRGSLog.error(TAG + " addLocalPush failed, cause: MRGSNotifications module is not initialized");
            return;
        }
        // The expiry check uses the wall clock, the same time base that the RTC alarm below uses.
        if (NotificationUtils.isNotificationExpired(notification, System.currentTimeMillis())) {
            MRGSLog.error(TAG + " addLocalPush skipped, cause: notification is expired: " + notification.getId());
            return;
        }
        Intent intent = NotificationUtils.newLocalNotificationIntent(context, notification);
        // The notification id is the request code. FLAG_UPDATE_CURRENT writes the new extras into
        // a matching existing PendingIntent, and setting an alarm for an equal PendingIntent
        // replaces the earlier one. IMMUTABLE is required from Android 12 on.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, notification.getId(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // RTC_WAKEUP takes epoch milliseconds, so the date's getTime is passed as is, and the
        // alarm can wake the device.
        alarmManager.set(AlarmManager.RTC_WAKEUP, notification.getDate().getTime(), pendingIntent);
    }

    /**
     * Tracks the click that opened the activity (or gave it a new intent), once.
     */
    static void onActivityIntent(Activity activity) {
        Intent intent = activity.getIntent();
        if (intent != null && intent.hasExtra(NotificationHelper.EXTRA_PUSH_ID)) {
            // The 0L default is never used here, because hasExtra has already confirmed the key.
            NotificationTracker.trackClick(intent.getLongExtra(NotificationHelper.EXTRA_PUSH_ID, 0L));
            // Dropping the extra from the activity's intent keeps a later call with the same
            // intent from counting the click again.
            intent.removeExtra(NotificationHelper.EXTRA_PUSH_ID);
        }
    }

    /**
     * Sends what was stored while no app id was known.
     */
    static void onAppStart(Activity activity) {
        // Without an app id nothing is sent or removed, so stored entries wait for a later start.
        if (MRGSStringUtils.isEmpty(MRGSApplication.getInstance().getAppId())) {
            return;
        }
        Context context = activity.getApplicationContext();
        // In each block the remove comes after the send, so an entry stays stored if sending
        // throws before its remove.
        if (NotificationTracker.hasClickedNotification(context)) {
            NotificationTracker.trackClick(NotificationTracker.getClickedNotification(context));
            NotificationTracker.removeClickedNotificationAction(context);
        }
        if (NotificationTracker.hasPendingNotification(context)) {
            NotificationTracker.trackPending(context, NotificationTracker.getPendingNotification(context));
            NotificationTracker.removePendingNotification(context);
        }
        if (NotificationTracker.hasLocalNotificationShowError(context)) {
            NotificationTracker.trackLocalNotificationShowError(context, NotificationTracker.getLocalNotificationShowError(context));
            NotificationTracker.removeLocalNotificationShowError(context);
        }
        if (NotificationTracker.hasRemoteNotificationShowError(context)) {
            NotificationTracker.trackRemoteNotificationShowError(context, NotificationTracker.getRemoteNotificationShowError(context));
            NotificationTracker.removeRemoteNotificationShowError(context);
        }
    }
}
