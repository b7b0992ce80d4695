package games.my.mrgs.tracker;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An event for Tracker.trackEvent(MRGSTrackerEvent), sent to its own endpoint.
 */
public class MRGSTrackerEvent {

    final String endpoint;

    protected MRGSTrackerEvent(String endpoint) {
        this.endpoint = endpoint;
    }

    /**
     * Base parameters; subclasses add theirs to the returned mutable map.
     */
    Map<String, Object> getEventParams() {
        return new HashMap<>();
    }

    JSONObject toJson() throws JSONException {
        return TrackerUtils.eventParamsToJson(getEventParams());
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{endpoint='" + endpoint + "', params=" + getEventParams() + "}";
    }
}
