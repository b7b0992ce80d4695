/*
 * Stateless helpers for the authentication module, in a class that cannot be instantiated.
 * findMyGamesParams picks the MyGames login settings from explicit module params or from a parsed
 * settings JSON. isExpired compares a token's expiry with MRGS.timeUnix, and the two toBundle
 * overloads flatten a user or a token into an Android Bundle under fixed keys.
 */
package games.my.mrgs.authentication.internal;

import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import games.my.mrgs.MRGS;
import games.my.mrgs.MRGSModuleParams;
import games.my.mrgs.authentication.MRGSAccessToken;
import games.my.mrgs.authentication.MRGSMyGamesAuthParams;
import games.my.mrgs.authentication.MRGSUser;

import java.util.Map;

import org.json.JSONObject;

public final class AuthUtils {

    private static final String J_MY_GAMES = "MyGames";
    private static final String J_CLIENT_ID = "clientId";
    private static final String J_HOST = "host";
    private static final String J_DEV_ENVIRONMENT = "devEnvironment";

    private static final String KEY_SOCIAL_ID = "socialId";
    private static final String KEY_USER_ID = "userId";
    private static final String KEY_FIRST_NAME = "firstName";
    private static final String KEY_LAST_NAME = "lastName";
    private static final String KEY_AVATAR_URL = "avatarUrl";
    private static final String KEY_ACCESS_TOKEN = "accessToken";
    private static final String KEY_EXPIRATION_DATE = "expirationDate";

    private AuthUtils() {}

    /**
     * Explicit module params take precedence over the settings JSON. Null when MyGames is not
     * configured, or its section has no client id.
     */
    @Nullable
    public static MRGSMyGamesAuthParams findMyGamesParams(
            Map<Class<? extends MRGSModuleParams>, MRGSModuleParams> moduleParams,
            Map<String, JSONObject> jsonConfigs
    ) {
        // containsKey is tested rather than get being non-null, so a key mapped to null returns
        // null here and the JSON is never consulted.
        if (moduleParams.containsKey(MRGSMyGamesAuthParams.class)) {
            return (MRGSMyGamesAuthParams) moduleParams.get(MRGSMyGamesAuthParams.class);
        }
        JSONObject json = jsonConfigs.get(J_MY_GAMES);
        // optString returns an empty string for a missing key, so an absent section and an empty
        // client id both end here.
        if (json == null || json.optString(J_CLIENT_ID).isEmpty()) {
            return null;
        }
        MRGSMyGamesAuthParams params = MRGSMyGamesAuthParams.init(json.optString(J_CLIENT_ID));
        // With no host key the null fallback is passed on, so setHost receives null.
        params.setHost(json.optString(J_HOST, null));
        // A missing devEnvironment key leaves the flag false.
        params.setDevEnvironment(json.optBoolean(J_DEV_ENVIRONMENT, false));
        return params;
    }

    /**
     * A token with no expiration date (0) never expires.
     */
    public static boolean isExpired(MRGSAccessToken token) {
        long expirationDate = token.getExpirationDate();
        // The expiry is compared directly with MRGS.timeUnix, so both must use the same unit. For
        // example, an expiry of 1000 counts as expired from time 1000 onward, because of >=, while
        // 0 or a negative value never expires.
        return expirationDate > 0 && MRGS.timeUnix() >= expirationDate;
    }

    @NonNull
    public static Bundle toBundle(String socialId, MRGSUser user) {
        Bundle bundle = new Bundle();
        // The socialId argument is stored rather than a value taken from the user, so the caller
        // decides which provider the bundle names.
        bundle.putString(KEY_SOCIAL_ID, socialId);
        bundle.putString(KEY_USER_ID, user.getUserId());
        bundle.putString(KEY_FIRST_NAME, user.getFirstName());
        bundle.putString(KEY_LAST_NAME, user.getLastName());
        bundle.putString(KEY_AVATAR_URL, user.getAvatarUrl());
        return bundle;
    }

    @NonNull
    public static Bundle toBundle(MRGSAccessToken token) {
        Bundle bundle = new Bundle();
        bundle.putString(KEY_SOCIAL_ID, token.getSocialId());
        bundle.putString(KEY_ACCESS_TOKEN, token.getAccessToken());
        // The expiry is stored as a long, so a reader must use getLong rather than getString.
        bundle.putLong(KEY_EXPIRATION_DATE, token.getExpirationDate());
        return bundle;
    }
}
