package games.my.mrgs.internal.integration;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The integration check request; interceptors add their own POST fields before it is sent.
 */
public final class CheckIntegrationRequest {

    private final Map<String, String> postParams = new LinkedHashMap<>();

    public void addPostParam(@NonNull String key, @Nullable String value) {
        postParams.put(key, value);
    }

    @NonNull
    Map<String, String> getPostParams() {
        return postParams;
    }
}
