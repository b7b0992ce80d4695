/*
 * Reports this module's state to the integration check; the module supplies that state through
 * setParams and onIntegrationResult. Non-null params mean the feature is reported as enabled and
 * that settings exist, while null params leave the settings text empty and produce no
 * recommendation. The only recommendation raised is for params that are present but have a null or
 * empty client id.
 */
package games.my.mrgs.authentication.internal;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.internal.integration.DiagnosticInfo;

/**
 * Collects this module's state for the integration report: the MyGames params and the server's
 * answer to the integration request that carried the MyGames client id.
 */
final class AuthDiagnostic extends DiagnosticInfo {

    private static final String TAG = "MRGSAuthentication";

    @Nullable
    private MRGSMyGamesAuthParams params;
    @Nullable
    private String integrationResponse;

    private AuthDiagnostic() {}

    public void setParams(@Nullable MRGSMyGamesAuthParams params) {
        this.params = params;
    }

    public void onIntegrationResult(@Nullable String response) {
        this.integrationResponse = response;
    }

    @NonNull
    @Override
    public String getIntegrationResult() {
        // isMyGamesEnabled is derived from whether params is non-null; the response prints as null
        // until onIntegrationResult has run.
        return TAG + "{" +
                "\n\tisMyGamesEnabled: " + (params != null) +
                "\n\tmyGamesIntegrationResponse: " + integrationResponse +
                "\n}";
    }

    @NonNull
    @Override
    public String getRecommendations() {
        // Both null and empty client ids trigger the message, but only when params were set.
        if (params != null && (params.getClientId() == null || params.getClientId().isEmpty())) {
            return TAG + ": MRGSMyGamesAuthParams has an empty clientId.\n";
        }
        return "";
    }

    @NonNull
    @Override
    public String getSettingsInfo() {
        if (params == null) {
            return "";
        }
        return params.toString();
    }

    @Override
    public boolean hasSettings() {
        return params != null;
    }
}
