/*
 * Static helpers for the tracker that do five jobs: turn event parameter maps into a JSONObject,
 * normalise endpoint paths, read typed values from parameter maps, copy non-null parameters into a
 * tracker map from a map or a JSON string, and split JSON events into batches that stay under a
 * byte limit. getEventSize measures each event for separateEventsByBytes. Both optParams overloads
 * pass every entry through optParam, so null keys and null values are dropped in one place. The
 * private methods parse a JSON string with MRGSJson.toHashMap, pass the result to MRGSTracker, and
 * log parse failures instead of throwing.
 */
package games.my.mrgs.tracker;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.utils.MRGSJson;
import games.my.mrgs.utils.MRGSStringUtils;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

final class TrackerUtils {

    /**
     * Every entry is copied as it is; org.json removes the key when the value is null, so null
     * parameters are absent from the result.
     */
    public static JSONObject eventParamsToJson(Map<String, Object> eventParameters) throws JSONException {
        JSONObject json = new JSONObject();
        for (Map.Entry<String, Object> entry : eventParameters.entrySet()) {
            json.put(entry.getKey(), entry.getValue());
        }

        return json;
    }

    // Makes sure the endpoint starts and ends with a slash
    public static String fixEndpoint(String endpoint) {
        // Null or empty input comes back unchanged; "api" becomes "/api/", while "/api/" and "/"
        // are returned as they are.
        if (MRGSStringUtils.isEmpty(endpoint)) {
            return endpoint;
        }

        if (!endpoint.startsWith("/")) {
            endpoint = "/" + endpoint;
        }

        if (!endpoint.endsWith("/")) {
            endpoint = endpoint + "/";
        }

        return endpoint;
    }

    /**
     * Measures the compact toString form in UTF-8 bytes, so a non-ASCII character counts as two to
     * four bytes, not one.
     */
    public static int getEventSize(JSONObject event) {
        Charset charset = Charset.forName("utf-8");
        return event.toString().getBytes(charset).length;
    }

    public static Float getFloat(Map<String, Object> params, String key) {
        Float result;
        // A missing key gives null from get. A value of another boxed type, such as a Double
        // parsed from JSON, fails the cast and also gives null; no numeric conversion is
        // attempted.
        try {
            result = (Float) params.get(key);
        } catch (ClassCastException e) {
            result = null;
        }

        return result;
    }

    public static Integer getInt(Map<String, Object> params, String key) {
        Integer result;
        // Same contract as getFloat: only a stored Integer is returned, and a Long or Double gives
        // null.
        try {
            result = (Integer) params.get(key);
        } catch (ClassCastException e) {
            result = null;
        }

        return result;
    }

    public static String getString(Map<String, Object> params, String key) {
        String result;
        // A non-String value such as a number gives null rather than its text form.
        try {
            result = (String) params.get(key);
        } catch (ClassCastException e) {
            result = null;
        }

        return result;
    }

    public static void optParam(Map<String, Object> map, String key, Object value) {
        // An entry with a null key or null value is skipped, so any value already stored under
        // that key is left in place.
        if (key != null && value != null) {
            map.put(key, value);
        }
    }

    public static void optParams(Map<String, Object> trackerParams, String json) {
        if (MRGSStringUtils.isEmpty(json)) {
            return;
        }

        JSONObject params = null;

        // A malformed string is logged and leaves trackerParams untouched; parsing is all or
        // nothing, so a partly valid string adds no keys.
        try {
            params = new JSONObject(json);
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker optParams, failed: " + e);
        }

        if (params != null) {
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String k = it.next();
                try {
                    // An explicit JSON null comes back as JSONObject.NULL, which is not Java null,
                    // so optParam stores it.
                    Object v = params.get(k);
                    optParam(trackerParams, k, v);
                } catch (JSONException e) {
                    MRGSLog.error("MRGSTracker optParams, skip key: " + k + " cause: " + e);
                }
            }
        }
    }

    public static void optParams(Map<String, Object> trackerParams, Map<String, Object> params) {
        // A null or empty map adds nothing; entries from params overwrite values already held in
        // trackerParams under the same key.
        if (params != null && !params.isEmpty()) {
            for (Map.Entry<String, Object> entry : params.entrySet()) {
                optParam(trackerParams, entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * A batch's cost is its payload bytes plus one byte per event already in it. Example with
     * limit 100 and 40-byte events: the first fits (0+0+40=40), and the second fits (1+40+40=81).
     * The third would cost 2+80+40=122, so it opens a new batch whose size starts at 40. An event
     * larger than the limit still goes into a new batch of its own. An event whose size can't be
     * computed is logged and left out.
     */
    public static List<List<JSONObject>> separateEventsByBytes(List<JSONObject> events, int bytesLimit) {
        List<List<JSONObject>> eventsBatches = new ArrayList<>();
        List<JSONObject> currentBatch = new ArrayList<>();
        // The first batch is added before the loop, so the result always holds at least one batch,
        // which is empty when events is empty.
        eventsBatches.add(currentBatch);
        int currentBatchSize = 0;
        for (JSONObject event : events) {
            try {
                int eventSize = TrackerUtils.getEventSize(event);
                if (currentBatch.size() + currentBatchSize + eventSize > bytesLimit) {
                    currentBatch = new ArrayList<>();
                    // The new batch's running size starts at this event's size, because the event
                    // is added to it just below.
                    currentBatchSize = eventSize;
                    eventsBatches.add(currentBatch);
                } else {
                    currentBatchSize += eventSize;
                }

                currentBatch.add(event);
            } catch (Throwable exception) {
                MRGSLog.vp("MRGSTracker sendSafety, separate event by limit exception: " + exception);
            }
        }

        return eventsBatches;
    }

    /**
     * Parses the string and hands the map to MRGSTracker.setDefaultEventParameters; nested objects
     * and arrays arrive as MRGSMap and MRGSList from toHashMap. Invalid JSON is logged and nothing
     * is passed on.
     */
    private static void setDefaultEventParameters(String params) {
        try {
            JSONObject jsonObj = new JSONObject(params);
            MRGSTracker.setDefaultEventParameters(MRGSJson.toHashMap(jsonObj));
        } catch (JSONException e) {
            MRGSLog.error("MRGSTracker#setDefaultEventParameters failed, cause: " + e);
        }
    }

    private static void trackAdRevenue(String source,
                                       String adUnitId,
                                       String currency,
                                       double revenue,
                                       String params) {
        // Without params the shorter overload is called. Otherwise any failure, including one
        // thrown by the tracker call itself, is caught as Throwable and logged.
        if (MRGSStringUtils.isEmpty(params)) {
            MRGSTracker.trackAdRevenue(source, adUnitId, revenue, currency);
        } else {
            try {
                JSONObject jsonObj = new JSONObject(params);
                MRGSTracker.trackAdRevenue(source, adUnitId, revenue, currency, MRGSJson.toHashMap(jsonObj));
            } catch (Throwable e) {
                MRGSLog.error("MRGSTracker#trackAdRevenue failed, cause: " + e);
            }
        }
    }

    private static void trackEvent(String name, String params) {
        // An empty or null params string sends the event with a null parameter map; invalid JSON
        // is logged and the event is not sent.
        if (MRGSStringUtils.isEmpty(params)) {
            MRGSTracker.trackEvent(name, null);
        } else {
            try {
                JSONObject jsonObj = new JSONObject(params);
                MRGSTracker.trackEvent(name, MRGSJson.toHashMap(jsonObj));
            } catch (JSONException e) {
                MRGSLog.error("MRGSTracker#trackEvent failed, cause: " + e);
            }
        }
    }
}
