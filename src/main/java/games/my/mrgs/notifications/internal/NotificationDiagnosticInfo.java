package games.my.mrgs.notifications.internal;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Integration report entry of a push provider.
 */
public abstract class NotificationDiagnosticInfo extends DiagnosticInfo {

    /**
     * Records that the push token was sent to the MRGS server.
     */
    public abstract void sendPushTokenToServer();
}
