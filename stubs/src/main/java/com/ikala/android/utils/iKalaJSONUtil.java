// Stand-in for the maker's utility library: lenient JSON readers.
package com.ikala.android.utils;

import org.json.JSONObject;

public class iKalaJSONUtil {

    /** The string under key, or the fallback when it is missing, null, or empty and not allowed. */
    public static String getJSONString(JSONObject json, String key, String fallback, boolean allowEmpty) {
        if (json == null || json.isNull(key)) {
            return fallback;
        }
        String value = json.optString(key, fallback);
        return value.isEmpty() && !allowEmpty ? fallback : value;
    }

    /** The int under key, or 0 when it is missing or not a number. */
    public static int getJSONInt(JSONObject json, String key) {
        return json == null ? 0 : json.optInt(key);
    }
}
