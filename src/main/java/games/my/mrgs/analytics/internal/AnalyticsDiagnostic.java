/*
 * Collects the analytics module's state for the integration diagnostic report. Other code flips
 * the flags through the mutator methods and stores the parsed AppsFlyer params, and the three
 * report methods read them back. Every flag except the enabled one can only be set to true, never
 * cleared.
 */
package games.my.mrgs.analytics.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.analytics.MRGSAppsFlyerParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

final class AnalyticsDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSAnalytics";

    private boolean isEnabled;
    private boolean isInitialized;
    private boolean isStartCalled;
    private boolean isForwardPaymentsEnabled;
    private boolean isForwardMetricsEnabled;

    @Nullable
    private MRGSAppsFlyerParams params;

    private AnalyticsDiagnostic() {}

    @NonNull
    @Override
    public String getIntegrationResult() {
        // Builds the multi-line status block from the five flags, with one tab-indented line per
        // flag.
        return TAG + "{" +
                "\n\tisEnabled: " + isEnabled +
                "\n\tisInitialized:: " + isInitialized +
                "\n\tisStartCalled: " + isStartCalled +
                "\n\tisForwardPaymentsEnabled: " + isForwardPaymentsEnabled +
                "\n\tisForwardMetricsEnabled: " + isForwardMetricsEnabled +
                "\n}";
    }

    @NonNull
    @Override
    public String getRecommendations() {
        // A warning is produced only when no params were stored; otherwise there is nothing to
        // recommend and an empty string is returned.
        if (params == null) {
            return TAG + ": Module was added to the project, MRGSAppsFlyerParams is null. " +
                    "Maybe, did you forget to add settings for MRGSAnalytics module?\n";
        }
        return "";
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        if (params != null) {
            return params.toString();
        }

        // A placeholder is printed instead of null, so the settings section is never blank.
        return "MRGSAppsFlyerParams:{ <empty> }";
    }

    @Override
    public boolean hasSettings() {
        // Always true, so the report always includes a settings section, even when params are
        // null.
        return true;
    }

    public void initialized() {
        this.isInitialized = true;
    }

    public void setEnabled(boolean enabled) {
        this.isEnabled = enabled;
    }

    public void setParams(@Nullable MRGSAppsFlyerParams params) {
        this.params = params;
    }

    public void start() {
        this.isStartCalled = true;
    }

    public void forwardPaymentsEnabled() {
        this.isForwardPaymentsEnabled = true;
    }

    public void forwardMetricsEnabled() {
        this.isForwardMetricsEnabled = true;
    }
}
