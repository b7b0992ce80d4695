package games.my.mrgs.tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile of the current MRGSUsers user, sent by Tracker.trackUserProfile, which fills in the
 * user id and the update time.
 */
public class MRGSTrackerUserProfile {

    private String userId;
    private long updateTime;
    private final Map<String, Object> values = new HashMap<>();

    /**
     * Sets a value of the profile, such as the user's level; a later value of the same key replaces it.
     */
    public void setValue(String key, Object value) {
        values.put(key, value);
    }

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject(values);
        json.put("userId", userId);
        json.put("updateTime", updateTime);
        return json;
    }

    @Override
    public String toString() {
        return "MRGSTrackerUserProfile{userId='" + userId + "', updateTime=" + updateTime + "}";
    }
}
