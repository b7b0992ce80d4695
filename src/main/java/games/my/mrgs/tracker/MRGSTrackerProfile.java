package games.my.mrgs.tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user profile for the custom server, sent by Tracker.trackProfile, which stamps its update time.
 */
public class MRGSTrackerProfile {

    private long updateTime;
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Sets a value of the profile, such as the user's level; a later value of the same key replaces it.
     */
    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject(values);
        json.put("updateTime", updateTime);
        return json;
    }

    @Override
    public String toString() {
        return "MRGSTrackerProfile{updateTime=" + updateTime + "}";
    }
}
