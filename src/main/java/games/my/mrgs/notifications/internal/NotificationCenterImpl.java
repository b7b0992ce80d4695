package games.my.mrgs.notifications.internal;

/**
 * State of the notifications module, which the push service and the local-notification receiver
 * bring up when the SDK never ran in their process.
 */
final class NotificationCenterImpl {

    private static volatile boolean initialized;

    private NotificationCenterImpl() {}

    static boolean isInitialized() {
        return initialized;
    }

    /**
     * Takes the context from MRGService.getAppContext(); returns whether the module is ready.
     */
    static boolean initialize() {
        throw new UnsupportedOperationException("Notifications");
    }
}
