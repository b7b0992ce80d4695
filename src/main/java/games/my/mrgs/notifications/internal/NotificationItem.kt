package games.my.mrgs.notifications.internal

import android.app.Notification
import android.app.NotificationManager
import android.content.Context

/**
 * A notification ready to be posted; notificationId is the server id of a push, or the id of a
 * local notification; a group's summary is posted with it, under the group as tag.
 */
internal class NotificationItem(
    private val context: Context,
    val notificationId: Long,
    private val notification: Notification,
    private val summary: Notification? = null
) {

    @Throws(Exception::class)
    fun show() {
        val manager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        manager.notify(notificationId.toInt(), notification)
        summary?.let { manager.notify(it.group, 0, it) }
    }
}
