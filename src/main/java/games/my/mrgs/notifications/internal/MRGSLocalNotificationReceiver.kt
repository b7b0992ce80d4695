/*
 * Handles the broadcast for a scheduled local notification and shows it. The receiver follows the
 * same start-up steps as the FCM service: it sets the app context if none is stored, initializes
 * the notification module when needed, and drops the broadcast if the module is still not ready.
 * NotificationHelper builds the notification from the intent, and a null result is skipped without
 * showing anything or tracking an error. Any exception while building or showing is logged and
 * reported through NotificationTracker with a JSON snapshot of the intent extras.
 */
package games.my.mrgs.notifications.internal

import android.app.NotificationManager
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.util.Log
import games.my.mrgs.MRGSLog
import games.my.mrgs.MRGService
import games.my.mrgs.internal.MRGServiceImpl
import org.json.JSONObject

class MRGSLocalNotificationReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        MRGSLog.d("MRGSLocalNotificationReceiver#onReceive")

        // The context is stored before the module is initialized, so initialize() has a context
        // even when the SDK itself was never started in this process.
        if (MRGService.getAppContext() == null) {
            MRGServiceImpl.setAppContext(context)
        }

        if (!NotificationCenterImpl.isInitialized()) {
            val isInitialized = NotificationCenterImpl.initialize()
            if (!isInitialized || !NotificationCenterImpl.isInitialized()) {
                MRGSLog.error("MRGSLocalNotificationReceiver a local push was received, but MRGSNotifications module is not ready.")
                return
            }
        }

        try {
            val notification = NotificationHelper.makeLocal(context, intent)
            notification?.show()
        } catch (e: Exception) {
            MRGSLog.error("MRGSLocalNotificationReceiver couldn't show local push notification, cause: ", e)
            // Rebuilds the notification fields from the intent extras, so the show-error report
            // carries the content that failed. putOpt drops null strings, so absent text extras
            // are left out. Int extras are always written, with -1 for a missing id,
            // VISIBILITY_NO_OVERRIDE for a missing visibility and 0 for a missing badge.
            val data = JSONObject().apply {
                // Type 2 marks a local notification in the error event, while the remote path in
                // NotificationHandler uses 3.
                put("notificationType", 2)

                put("id", intent.getIntExtra("MRGSNotificationId", -1))
                putOpt("title", intent.getStringExtra("MRGSNotificationTitle"))
                putOpt("message", intent.getStringExtra("MRGSNotificationMessage"))
                putOpt("channelId", intent.getStringExtra("MRGSLargeNotificationChannelId"))
                putOpt("channelName", intent.getStringExtra("MRGSLargeNotificationChannelName"))
                putOpt("channelGroupId", intent.getStringExtra("MRGSLargeNotificationChannelGroupId"))
                putOpt("channelGroupName", intent.getStringExtra("MRGSLargeNotificationChannelGroupName"))
                putOpt("visibility", intent.getIntExtra("MRGSLargeNotificationChannelVisibility", NotificationManager.VISIBILITY_NO_OVERRIDE))
                putOpt("badge", intent.getIntExtra("MRGSNotificationBadgeNumber", 0))
                putOpt("smallIcon", intent.getStringExtra("mrgs.notification.icon_small"))
                putOpt("largeIcon", intent.getStringExtra("mrgs.notification.icon_large"))
                putOpt("sound", intent.getStringExtra("MRGSNotificationSound"))
                putOpt("groupTitle", intent.getStringExtra("MRGSNotificationGroupTitle"))
                putOpt("groupMessage", intent.getStringExtra("MRGSNotificationGroupMessage"))
                putOpt("customViewId", intent.getStringExtra("mrgs.notification.custom.view_id"))
                putOpt("customImage", intent.getStringExtra("mrgs.notification.custom.image"))
                putOpt("customText", intent.getStringExtra("mrgs.notification.custom.text"))
                putOpt("customTextStrings", intent.getStringExtra("mrgs.notification.custom.text_strings"))
                putOpt("customGroupCounterId", intent.getStringExtra("mrgs.notification.custom.group_counter_id"))
                putOpt("developerPayload", intent.getStringExtra("MRGSNotificationDeveloperPayload"))

                // e.message can be null. On Android, JSONObject.put with a null value removes the
                // key, so the report then has no errorMessage field rather than a null one.
                put("errorMessage", e.message)
                put("stackTrace", Log.getStackTraceString(e))
            }
            // The report is sent only from this catch path, so a successful show produces no event
            // here.
            NotificationTracker.trackLocalNotificationShowError(context, data)
        }
    }
}
