/*
 * Stand-in for org.json.custom's JSONArray: the members that the app calls, handed on to the
 * platform's org.json (see JSONObject).
 */
package org.json.custom;

import org.json.JSONException;

public class JSONArray {
    private final org.json.JSONArray json;

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public JSONArray(String source) {
        try {
            json = new org.json.JSONArray(source);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public int length() {
        return json.length();
    }

    public JSONObject getJSONObject(int index) {
        try {
            return new JSONObject(json.getJSONObject(index));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
