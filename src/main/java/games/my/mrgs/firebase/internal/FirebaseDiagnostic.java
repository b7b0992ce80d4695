/*
 * Reports whether the Firebase module is enabled, as a short block such as MRGSFirebase{
 * isEnabled: true }, for the integration report; it offers no settings and no recommendations.
 */
package games.my.mrgs.firebase.internal;

import androidx.annotation.NonNull;

import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Collects the Firebase module's state for the integration report.
 */
final class FirebaseDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSFirebase";

    /**
     * False until setEnabled is called.
     */
    private boolean isEnabled;

    /**
     * The private constructor means no instance can be made outside this class.
     */
    private FirebaseDiagnostic() {}

    @NonNull
    @Override
    public String getIntegrationResult() {
        return TAG + "{" +
                "\n\tisEnabled: " + isEnabled +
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

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }
}
