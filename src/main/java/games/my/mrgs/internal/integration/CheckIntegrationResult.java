package games.my.mrgs.internal.integration;

import androidx.annotation.Nullable;

/**
 * The server's answer to the integration check request.
 */
public final class CheckIntegrationResult {

    @Nullable
    private final String originalResponse;

    public CheckIntegrationResult(@Nullable String originalResponse) {
        this.originalResponse = originalResponse;
    }

    /**
     * The raw answer as the server sent it.
     */
    @Nullable
    public String getOriginalResponse() {
        return originalResponse;
    }
}
