/*
 * Stand-in for org.json.custom, a renamed copy of the org.json library whose exceptions are
 * unchecked. It holds only the members that the app calls and hands the work on to the platform's
 * org.json; a JSONException comes out as a RuntimeException.
 */
package org.json.custom;

import org.json.JSONException;

/**
 * Nested objects and arrays come back as fresh wrappers through the package-private constructors.
 * The tokener constructor works because the custom JSONTokener extends the platform one.
 */
public class JSONObject {
    private final org.json.JSONObject json;

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public JSONObject(String source) {
        try {
            json = new org.json.JSONObject(source);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONObject(JSONTokener tokener) {
        try {
            json = new org.json.JSONObject(tokener);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONObject getJSONObject(String name) {
        try {
            return new JSONObject(json.getJSONObject(name));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public JSONArray getJSONArray(String name) {
        try {
            return new JSONArray(json.getJSONArray(name));
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public int getInt(String name) {
        try {
            return json.getInt(name);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public String getString(String name) {
        try {
            return json.getString(name);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean getBoolean(String name) {
        try {
            return json.getBoolean(name);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    public boolean has(String name) {
        return json.has(name);
    }

    public JSONObject put(String name, boolean value) {
        try {
            json.put(name, value);
            return this;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public String toString() {
        return json.toString();
    }
}
