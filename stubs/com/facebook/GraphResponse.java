// Stand-in for the Facebook SDK's GraphResponse: not the real SDK; either an error or the JSON array
// an answer carried.
package com.facebook;

import org.json.JSONArray;

public final class GraphResponse {
    private final JSONArray jsonArray;
    private final FacebookRequestError error;

    public GraphResponse(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
        this.error = null;
    }

    public GraphResponse(FacebookRequestError error) {
        this.jsonArray = null;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONArray getJSONArray() {
        return jsonArray;
    }

    @Override
    public String toString() {
        return "{Response: error: " + error + ", jsonArray: " + jsonArray + "}";
    }
}
