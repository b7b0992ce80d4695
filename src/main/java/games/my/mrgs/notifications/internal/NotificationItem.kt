package games.my.mrgs.notifications.internal

/**
 * A notification ready to be posted; notificationId is the server id of a push.
 */
internal class NotificationItem(val notificationId: Long) {

    @Throws(Exception::class)
    fun show() {
        throw UnsupportedOperationException("Notifications")
    }
}
