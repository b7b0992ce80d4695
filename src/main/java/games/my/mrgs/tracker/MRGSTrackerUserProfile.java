package games.my.mrgs.tracker;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The profile of the current MRGSUsers user, sent by Tracker.trackUserProfile, which fills in the
 * user id and the update time.
 */
public class MRGSTrackerUserProfile {

    private String userId;
    private long updateTime;

    void setUserId(String userId) {
        this.userId = userId;
    }

    void setUpdateTime(long updateTime) {
        this.updateTime = updateTime;
    }

    JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("userId", userId);
        json.put("updateTime", updateTime);
        return json;
    }

    @Override
    public String toString() {
        return "MRGSTrackerUserProfile{userId='" + userId + "', updateTime=" + updateTime + "}";
    }
}
