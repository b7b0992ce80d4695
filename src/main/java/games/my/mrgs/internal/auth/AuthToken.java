package games.my.mrgs.internal.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.utils.MRGSStringUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An OAuth access token with an absolute expiry time in seconds, so a restored token can still be
 * checked after a restart.
 */
public final class AuthToken {
    private static final String KEY_ACCESS_TOKEN = "access_token";
    private static final String KEY_TOKEN_TYPE = "token_type";
    private static final String KEY_EXPIRES_IN = "expires_in";
    private static final String KEY_EXPIRES_AT = "expires_at";

    @NonNull
    final String accessToken;
    @Nullable
    final String tokenType;
    final long expiresAt;

    /**
     * Parses the body of the oauth/token/ response.
     */
    AuthToken(@Nullable String responseBody) throws JSONException {
        if (responseBody == null) {
            throw new JSONException("Empty oauth token response");
        }
        JSONObject json = new JSONObject(responseBody);
        this.accessToken = json.getString(KEY_ACCESS_TOKEN);
        this.tokenType = json.optString(KEY_TOKEN_TYPE, null);
        this.expiresAt = now() + json.getLong(KEY_EXPIRES_IN);
    }

    /**
     * Rebuilds a token written by {@link #toJson()}.
     */
    AuthToken(@NonNull JSONObject json) throws JSONException {
        this.accessToken = json.getString(KEY_ACCESS_TOKEN);
        this.tokenType = json.optString(KEY_TOKEN_TYPE, null);
        this.expiresAt = json.getLong(KEY_EXPIRES_AT);
    }

    @NonNull
    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put(KEY_ACCESS_TOKEN, accessToken);
        json.putOpt(KEY_TOKEN_TYPE, tokenType);
        json.put(KEY_EXPIRES_AT, expiresAt);
        return json;
    }

    boolean isAuthorized() {
        return MRGSStringUtils.isNotEmpty(accessToken) && now() < expiresAt;
    }

    /**
     * True if the token expires within marginSeconds from now.
     */
    boolean isSoonExpired(long marginSeconds) {
        return now() + marginSeconds >= expiresAt;
    }

    private static long now() {
        return System.currentTimeMillis() / 1000L;
    }
}
