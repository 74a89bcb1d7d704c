/*
 * Builds deep copies of org.json trees. copyObject and copyArray call each other for every nested
 * object or array, so the copy shares no containers with the source. Other values are put into the
 * new container as they are.
 */
package cn.thinkingdata.strategy.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class JsonDeepCopy {
    
    public static JSONObject copyObject(JSONObject object) {
        JSONObject jsonObject = new JSONObject();
        Iterator<String> it = object.keys();
        while (it.hasNext()) {
            String key = it.next();
            try {
                Object value = object.get(key);
                if (value instanceof JSONArray) {
                    value = copyArray((JSONArray)value);
                } else if (value instanceof JSONObject) {
                    value = copyObject((JSONObject)value);
                }
                jsonObject.put(key, value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonObject;
    }
    
    public static JSONArray copyArray(JSONArray array) {
        JSONArray jsonArray = new JSONArray();
        for (int i = 0; i < array.length(); i++) {
            Object value = array.opt(i);
            // Null slots are dropped, so the copy can be shorter and later indices shift; for
            // example, [1, null, 2] becomes [1, 2].
            if (value == null) {
                continue;
            }
            if (value instanceof JSONArray) {
                value = copyArray((JSONArray)value);
            } else if (value instanceof JSONObject) {
                value = copyObject((JSONObject)value);
            }
            jsonArray.put(value);
        }
        return jsonArray;
    }
}
