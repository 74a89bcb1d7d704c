/*
 * Helps hold remote config as a pair of a "config" object and a "type" object. merge overlays one
 * object onto another. applyTypes coerces config values to the types that "type" declares.
 * normalize builds such a pair from plain default values. Normalized defaults and fetched values
 * can therefore be merged and coerced in the same way.
 */
package cn.thinkingdata.remoteconfig.utils;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Config values travel and are stored as {"config": {...}, "type": {...}}, where type names each
 * key's type: "string", "long", "double", "boolean", "object" or "array".
 */
public final class JsonMergeUtils {

    /**
     * Puts every top-level key of from into into, replacing what is there.
     */
    public static void merge(JSONObject from, JSONObject into) throws JSONException {
        // Null on either side does nothing.
        if (from == null || into == null) {
            return;
        }
        Iterator<String> keys = from.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // The merge is shallow: a nested object from from is put into into as the same object,
            // not merged into into's own nested object.
            into.put(key, from.get(key));
        }
    }

    /**
     * Turns each config value into the type that type names for its key; a value that does not
     * convert, or a key with no or an unknown type, is left as it is.
     */
    public static void applyTypes(JSONObject config, JSONObject type) {
        if (config == null || type == null) {
            return;
        }
        // Only keys named in type are visited, so config keys that have no type entry stay
        // untouched.
        Iterator<String> keys = type.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = config.opt(key);
            // A missing key or JSON null has nothing to convert.
            if (value == null || value == JSONObject.NULL) {
                continue;
            }
            try {
                // For "string", a number 5 becomes "5" and a nested object becomes its JSON text.
                String text = value.toString();
                switch (type.optString(key)) {
                    case "string":
                        config.put(key, text);
                        break;
                    case "long":
                        // A number keeps only its whole part, so 5.7 becomes 5. Text such as " 42
                        // " is trimmed and parsed to 42. Text such as "abc" throws, and the catch
                        // below leaves the value as it was.
                        config.put(key, value instanceof Number ? ((Number) value).longValue() : Long.parseLong(text.trim()));
                        break;
                    case "double":
                        config.put(key, value instanceof Number ? ((Number) value).doubleValue() : Double.parseDouble(text.trim()));
                        break;
                    case "boolean":
                        // Boolean.parseBoolean does not fail: text other than "true" in any case,
                        // such as "yes", becomes false.
                        config.put(key, value instanceof Boolean ? value : Boolean.parseBoolean(text.trim()));
                        break;
                    case "object":
                        // Text is parsed as JSON, and text that is not a JSON object throws and is
                        // left as it was.
                        config.put(key, value instanceof JSONObject ? value : new JSONObject(text));
                        break;
                    case "array":
                        config.put(key, value instanceof JSONArray ? value : new JSONArray(text));
                        break;
                    default:
                        break;
                }
            } catch (Exception ignore) {
            }
        }
    }

    /**
     * Makes {"config": defaults, "type": {...}} from plain values, naming each value's type.
     */
    public static JSONObject normalize(JSONObject defaults) throws JSONException {
        // defaults must not be null; its key order carries over to type.
        JSONObject type = new JSONObject();
        Iterator<String> keys = defaults.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            Object value = defaults.get(key);
            if (value instanceof Boolean) {
                type.put(key, "boolean");
            } else if (value instanceof Integer || value instanceof Long) {
                type.put(key, "long");
            } else if (value instanceof Number) {
                type.put(key, "double");
            } else if (value instanceof JSONObject) {
                type.put(key, "object");
            } else if (value instanceof JSONArray) {
                type.put(key, "array");
            } else {
                // Strings, JSONObject.NULL and any other value are typed "string".
                type.put(key, "string");
            }
        }
        JSONObject result = new JSONObject();
        // defaults itself goes into the result, so later changes to the result's "config" also
        // change defaults.
        result.put("config", defaults);
        result.put("type", type);
        return result;
    }
}
