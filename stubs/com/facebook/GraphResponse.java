// Stand-in for the Facebook SDK's GraphResponse: not the real SDK; either an error or the JSON array
// or object an answer carried.
package com.facebook;

import org.json.JSONArray;
import org.json.JSONObject;

public final class GraphResponse {
    private final JSONArray jsonArray;
    private final JSONObject jsonObject;
    private final FacebookRequestError error;

    public GraphResponse(JSONArray jsonArray) {
        this.jsonArray = jsonArray;
        this.jsonObject = null;
        this.error = null;
    }

    public GraphResponse(JSONObject jsonObject) {
        this.jsonArray = null;
        this.jsonObject = jsonObject;
        this.error = null;
    }

    public GraphResponse(FacebookRequestError error) {
        this.jsonArray = null;
        this.jsonObject = null;
        this.error = error;
    }

    public FacebookRequestError getError() {
        return error;
    }

    public JSONArray getJSONArray() {
        return jsonArray;
    }

    public JSONObject getJSONObject() {
        return jsonObject;
    }

    @Override
    public String toString() {
        return "{Response: error: " + error + ", jsonArray: " + jsonArray + ", jsonObject: " + jsonObject + "}";
    }
}
