package games.my.mrgs.tracker;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSUsers;
import games.my.mrgs.internal.utils.DeviceUtils;
import games.my.mrgs.utils.MRGSStringUtils;
import games.my.mrgs.utils.optional.Consumer;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds the common fields to a tracker event, keeping its own keys, and hands it to the callback.
 */
final class EventEnrichment {

    private EventEnrichment() {}

    /**
     * The device info arrives once the OpenUDID is known, so the callback runs later, in the
     * background.
     */
    static void enrich(JSONObject event, Consumer<JSONObject> callback) {
        DeviceUtils.collectDeviceInfo(deviceInfo -> {
            String userId = MRGSUsers.getInstance().getCurrentUserId();
            if (MRGSStringUtils.isNotEmpty(userId)) {
                deviceInfo.put("userId", userId);
            }
            for (Map.Entry<String, Object> entry : deviceInfo.entrySet()) {
                if (!event.has(entry.getKey())) {
                    try {
                        event.putOpt(entry.getKey(), entry.getValue());
                    } catch (JSONException e) {
                        MRGSLog.error("MRGSTracker enrich, skip key: " + entry.getKey() + " cause: " + e);
                    }
                }
            }
            callback.accept(event);
        });
    }
}
