package games.my.mrgs.tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user profile for the custom server, sent by Tracker.trackProfile, which stamps its update time.
 */
public class MRGSTrackerProfile {

    private long updateTime;

    void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("updateTime", updateTime);
        return json;
    }

    @Override
    public String toString() {
        return "MRGSTrackerProfile{updateTime=" + updateTime + "}";
    }
}
