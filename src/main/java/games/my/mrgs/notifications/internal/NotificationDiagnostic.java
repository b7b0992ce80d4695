/*
 * Diagnostic entry of the notifications module with two flags. The module's init sets isEnabled
 * through setEnabled, and sendPushTokenToServer only marks that the token went out.
 * getIntegrationResult prints both flags. The entry reports no settings and returns empty
 * recommendations and settings text.
 */
package games.my.mrgs.notifications.internal;

import androidx.annotation.NonNull;

/**
 * Collects the notifications module's state (Firebase Cloud Messaging) for the integration report.
 */
final class NotificationDiagnostic extends NotificationDiagnosticInfo {

    private static final String TAG = "MRGSNotifications";

    /**
     * Both flags start false and are plain fields, not volatile.
     */
    private boolean isEnabled;
    private boolean isPushTokenSent;

    private NotificationDiagnostic() {}

    @NonNull
    @Override
    public String getIntegrationResult() {
        // With both flags set, the output is MRGSNotifications{, then a tab-indented line for each
        // flag showing true, then a closing brace.
        return TAG + "{" +
                "\n\tisEnabled: " + isEnabled +
                "\n\tisPushTokenSent: " + isPushTokenSent +
                "\n}";
    }

    @NonNull
    @Override
    public String getRecommendations() {
        return "";
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        return "";
    }

    @Override
    public boolean hasSettings() {
        return false;
    }

    @Override
    public void sendPushTokenToServer() {
        this.isPushTokenSent = true;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }
}
