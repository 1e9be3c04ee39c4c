package com.melribex.brickguide.util;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Reads fields of a JSON reply, giving a default when the field is missing or of another type.
 */
public class JsonUtils {

    /** The int field, or defaultValue. */
    public static int getInt(JSONObject json, String name, int defaultValue) {
        return json.optInt(name, defaultValue);
    }

    /** The string field, or defaultValue when it is missing or JSON null. */
    public static String getString(JSONObject json, String name, String defaultValue) {
        return json.isNull(name) ? defaultValue : json.optString(name, defaultValue);
    }

    /** The double field, or defaultValue. */
    public static double getDouble(JSONObject json, String name, double defaultValue) {
        return json.optDouble(name, defaultValue);
    }

    /** The boolean field, or defaultValue. */
    public static boolean getBoolean(JSONObject json, String name, boolean defaultValue) {
        return json.optBoolean(name, defaultValue);
    }

    /** The object field, or defaultValue. */
    public static JSONObject getJsonObject(JSONObject json, String name, JSONObject defaultValue) {
        JSONObject value = json.optJSONObject(name);
        return value != null ? value : defaultValue;
    }

    /** The array field, or defaultValue. */
    public static JSONArray getJsonArray(JSONObject json, String name, JSONArray defaultValue) {
        JSONArray value = json.optJSONArray(name);
        return value != null ? value : defaultValue;
    }

    /** Same as {@link #getJsonArray(JSONObject, String, JSONArray)}. */
    public static JSONArray getJSONArray(JSONObject json, String name, JSONArray defaultValue) {
        return getJsonArray(json, name, defaultValue);
    }

    /** Same as {@link #getInt(JSONObject, String, int)}. */
    public static int optInt(JSONObject json, String name, int defaultValue) {
        return getInt(json, name, defaultValue);
    }

    /** Same as {@link #getString(JSONObject, String, String)}. */
    public static String optString(JSONObject json, String name, String defaultValue) {
        return getString(json, name, defaultValue);
    }
}
