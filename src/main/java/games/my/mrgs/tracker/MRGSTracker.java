package games.my.mrgs.tracker;

import androidx.annotation.Nullable;

import java.util.HashMap;
import java.util.Map;

/**
 * Static entry point of the MRGS event tracker; every call goes to Tracker.getInstance().
 */
public final class MRGSTracker {

    private MRGSTracker() {}

    /**
     * Takes a map of any value type, so Kotlin callers can pass a Map<String, String>.
     */
    public static void trackEvent(String name, @Nullable Map<String, ?> params) {
        Tracker.getInstance().trackEvent(name, params == null ? null : new HashMap<String, Object>(params));
    }

    public static void setDefaultEventParameters(Map<String, Object> params) {
        Tracker.getInstance().setDefaultEventParameters(params);
    }

    public static void trackAdRevenue(String source, String adUnitId, double revenue, String currency) {
        trackAdRevenue(source, adUnitId, revenue, currency, null);
    }

    /**
     * The source stands for both networks; the ad unit and the params go in the event's params.
     */
    public static void trackAdRevenue(String source, String adUnitId, double revenue, String currency,
                                      @Nullable Map<String, Object> params) {
        Map<String, String> adParams = new HashMap<>();
        if (params != null) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                if (entry.getValue() != null) {
                    adParams.put(entry.getKey(), String.valueOf(entry.getValue()));
                }
            }
        }
        if (adUnitId != null) {
            adParams.put("ad_unit", adUnitId);
        }
        Tracker.getInstance().trackAdRevenue(source, source, currency, revenue, adParams);
    }
}
