package games.my.mrgs.notifications;

import games.my.mrgs.notifications.internal.NotificationCenterImpl;

/**
 * Push and local notifications of the notifications module.
 */
public abstract class MRGSPushNotificationHandler {

    public static MRGSPushNotificationHandler getInstance() {
        return NotificationCenterImpl.getInstance();
    }

    /**
     * Shows the notification at its date, also when the app is not running then.
     */
    public abstract void addLocalPush(MRGSPushNotification notification);
}
