/*
 * Flattens a JSON object's top-level members into a map of strings.
 */
package com.im.imlogic;

import android.text.TextUtils;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class IMJsonHelper {
    public static Map<String, String> toStringKVMap(String json) {
        // Null or empty text and text that isn't a JSON object both give null, not an empty map.
        if (TextUtils.isEmpty(json)) {
            return null;
        }
        try {
            JSONObject object = new JSONObject(json);
            Map<String, String> map = new HashMap<>();
            Iterator<String> keys = object.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // optString turns non-string values into text; for example, {"extend": 15} yields
                // "15".
                map.put(key, object.optString(key));
            }
            return map;
        } catch (JSONException e) {
            return null;
        }
    }
}
