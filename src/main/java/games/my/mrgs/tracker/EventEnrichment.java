package games.my.mrgs.tracker;

import games.my.mrgs.utils.optional.Consumer;

import org.json.JSONObject;

/**
 * Adds the common fields to a tracker event, keeping its own keys, and hands it to the callback.
 */
final class EventEnrichment {

    private EventEnrichment() {}

    static void enrich(JSONObject event, Consumer<JSONObject> callback) {
        throw new UnsupportedOperationException("Tracker");
    }
}
