/*
 * Builds the JSON strings that the native methods hand to promises; success() and success(data)
 * fix success to true and msg to the empty string.
 */
package com.aldetor.android.module;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The value a promise resolves with: a JSON string holding success, msg and data.
 */
public class ModuleResult {

    public static String success() {
        return result(true, "", "");
    }

    public static String success(Object data) {
        return result(true, "", data);
    }

    public static String result(boolean success, String msg, Object data) {
        try {
            // JSONObject.put with a null value removes the key, so null data is mapped to
            // JSONObject.NULL to keep "data" in the output.
            return new JSONObject()
                    .put("success", success)
                    .put("msg", msg)
                    .put("data", data == null ? JSONObject.NULL : data)
                    .toString();
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
