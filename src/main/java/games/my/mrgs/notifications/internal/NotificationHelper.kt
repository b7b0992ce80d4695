package games.my.mrgs.notifications.internal

import android.content.Context
import android.content.Intent

/**
 * Builds notifications from local-notification intents and from push data. Null means there is
 * nothing to show.
 */
internal object NotificationHelper {

    @Throws(Exception::class)
    fun makeLocal(context: Context, intent: Intent): NotificationItem? {
        throw UnsupportedOperationException("Notifications")
    }

    @Throws(Exception::class)
    fun makeRemote(context: Context, data: Map<String, String>): NotificationItem? {
        throw UnsupportedOperationException("Notifications")
    }
}
