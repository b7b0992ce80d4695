package games.my.mrgs.notifications;

/**
 * Push notification handling of the notifications module.
 */
public interface MRGSPushNotificationHandler {
}
