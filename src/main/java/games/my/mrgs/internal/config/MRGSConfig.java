/*
 * Wraps a private copy of the config answer's response object and reads boolean flags from it.
 * Each flag is false when its key is missing or cannot be read as a boolean.
 */
package games.my.mrgs.internal.config;

import androidx.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The "response" object of the config answer.
 */
public final class MRGSConfig {
    private static final String KEY_USE_LOCALE_FOR_MY_GAMES = "useLocaleForMyGames";
    private static final String KEY_FB_AD_REVENUE_REPORTING = "fbAdRevenueReporting";
    private static final String KEY_SEND_NOTIFICATIONS_LOGS = "sendNotificationsLogs";

    @NonNull
    private final JSONObject originalJson;

    private MRGSConfig(@NonNull JSONObject originalJson) {
        this.originalJson = originalJson;
    }

    @NonNull
    public static MRGSConfig from(@NonNull JSONObject json) throws JSONException {
        // Reparsing the object's text makes a separate copy, so later changes to the caller's
        // object do not reach this config. A JSONException can only come from that reparse.
        return new MRGSConfig(new JSONObject(json.toString()));
    }

    @NonNull
    public JSONObject getOriginalJson() {
        return originalJson;
    }

    public boolean shouldUseLocaleForMyGames() {
        // Because absent keys give false, an empty response object turns off every feature read
        // here.
        return originalJson.optBoolean(KEY_USE_LOCALE_FOR_MY_GAMES, false);
    }

    public boolean isFbAdRevenueReportingEnabled() {
        return originalJson.optBoolean(KEY_FB_AD_REVENUE_REPORTING, false);
    }

    public boolean isSendNotificationsLogsEnable() {
        return originalJson.optBoolean(KEY_SEND_NOTIFICATIONS_LOGS, false);
    }
}
