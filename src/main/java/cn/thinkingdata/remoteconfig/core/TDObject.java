/*
 * Wraps a config value, optionally paired with a defaults object, for chained lookups such as
 * get("a").get(0). Each get replaces the current value with the child and records the key in
 * keyList. When a lookup misses within the first two keys, the same path is read from the defaults
 * instead, and the defaults are then dropped. The typed accessors convert the final value and
 * return null on a type they do not handle, or on a parse failure.
 */
package cn.thinkingdata.remoteconfig.core;

import android.util.Pair;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class TDObject {
    /**
     * The current value, replaced in place by each get and by arrayWithFilter, so a TDObject is
     * not reusable after navigation.
     */
    private Object configValues;
    /**
     * The root of the defaults; it is set to null after the first fallback, and getDefaultValue
     * returns null from then on.
     */
    private JSONObject defaultValues;
    /**
     * The keys passed to get so far, Strings and Integers in call order, which getDefaultValue
     * replays against the defaults.
     */
    private final List<Object> keyList = new ArrayList<>();

    /**
     * The pair's first element is the config and its second the defaults. A null pair leaves both
     * null, so every get returns the object unchanged.
     */
    public TDObject(Pair<JSONObject, JSONObject> config) {
        if (config != null) {
            this.configValues = config.first;
            this.defaultValues = config.second;
        }
    }

    public TDObject(Object object) {
        this.configValues = object;
        this.defaultValues = null;
    }

    /**
     * 获取默认值
     */
    private Object getDefaultValue() {
        // Replays keyList from the defaults root. Example: keys ["a", 0] on {"a":[7]} give 7. A
        // type mismatch, such as a String key on an array, yields null and stops the walk.
        if (defaultValues == null) {
            return null;
        }
        Object result = defaultValues;
        for (int i = 0; i < keyList.size(); i++) {
            Object next = keyList.get(i);
            if (next instanceof String) {
                String key = (String) next;
                if (result instanceof JSONObject) {
                    result = ((JSONObject) result).opt(key);
                } else {
                    result = null;
                }
            } else if (next instanceof Integer) {
                int index = (int) next;
                if (result instanceof JSONArray) {
                    result = ((JSONArray) result).opt(index);
                } else {
                    result = null;
                }
            }
            if (result == null) {
                break;
            }
        }
        return result;
    }

    /**
     * 将当前数据值作为JSONArray
     *
     * @return JSONArray或null
     */
    public JSONArray arrayValue() {
        // A String value is parsed as JSON, so "[1,2]" gives a two-element array. A malformed
        // string or any other type gives null.
        try {
            if (this.configValues instanceof JSONArray) {
                return (JSONArray) this.configValues;
            }
            if (this.configValues instanceof String) {
                String json = this.configValues.toString();
                return new JSONArray(json);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * 过滤当前JSONArray数据
     * 如果当前数据不是JSONArray，则数据置空
     *
     * @param filter 数据过滤器，满足条件的数据会被保留，其他会被移除
     */
    public TDObject arrayWithFilter(IFilter filter) {
        // A null value or a null filter leaves the object unchanged. A non-array value becomes
        // null. Each item is wrapped in a TDObject without defaults for the filter.
        if (this.configValues != null && filter != null) {
            if (this.configValues instanceof JSONArray) {
                JSONArray result = new JSONArray();
                JSONArray original = (JSONArray) this.configValues;
                for (int i = 0; i < original.length(); i++) {
                    Object item = original.opt(i);
                    TDObject temp = new TDObject(item);
                    if (filter.filter(temp)) {
                        result.put(item);
                    }
                }
                this.configValues = result;
            } else {
                this.configValues = null;
            }
        }
        return this;
    }

    /**
     * 将当前数据值作为Boolean值
     *
     * @return Boolean或null
     */
    public Boolean booleanValue() {
        // Strings go through Boolean.parseBoolean, so any text other than "true"
        // (case-insensitive) gives false rather than null.
        try {
            if (this.configValues instanceof Boolean) {
                return (Boolean) this.configValues;
            }
            if (this.configValues instanceof String) {
                return Boolean.parseBoolean(this.configValues.toString());
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * 配置中心返回的原始配置值
     *
     * @return 配置值字符串，为null时返回空字符串
     */
    public String configValue() {
        // Unlike stringValue, a null value gives an empty string here.
        if (this.configValues == null) {
            return "";
        }
        return this.configValues.toString();
    }

    /**
     * 将当前数据值作为Double值
     *
     * @return Double或null
     */
    public Double doubleValue() {
        // Only Integer, Long, Double and String are converted. Any other type, or an unparsable
        // string such as "abc", gives null.
        try {
            if (this.configValues instanceof Integer) {
                return ((Integer) this.configValues).doubleValue();
            }
            if (this.configValues instanceof Long) {
                return ((Long) this.configValues).doubleValue();
            }
            if (this.configValues instanceof Double) {
                return (Double) this.configValues;
            }
            if (this.configValues instanceof String) {
                return Double.valueOf(this.configValues.toString());
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * 获取键值
     *
     * @param key 仅在当前数据为JSONArray时取值，JSONObject、"值"等不处理
     * @return 当前数据原样返回
     */
    public TDObject get(int key) {
        return get(key, null);
    }

    /**
     * 获取键值
     *
     * @param key          仅在当前数据为JSONArray时取值，JSONObject、"值"等不处理
     * @param defaultValue 默认值
     * @return 当前数据原样返回
     */
    public TDObject get(int key, Object defaultValue) {
        // Once the value is null, later get calls return at once, so their defaultValue is not
        // applied.
        if (this.configValues == null) {
            return this;
        }
        // Every key is recorded, as in the String overload, so a missing third level does not
        // fall back to the default of the second.
        keyList.add(key);
        // On a value that is not an array, an int key leaves the value unchanged, although the key
        // is still counted in keyList.
        if (this.configValues instanceof JSONArray) {
            this.configValues = ((JSONArray) this.configValues).opt(key);
        }
        // The defaults fallback covers paths of at most two keys. Example: get("a").get(1) missing
        // from the config reads defaults a[1], but a third-level miss skips the defaults.
        if (this.configValues == null && keyList.size() <= 2) {
            this.configValues = getDefaultValue();
            this.defaultValues = null;
        }
        // The per-call default applies only after both the config and the defaults lookup have
        // failed.
        if (this.configValues == null) {
            this.configValues = defaultValue;
        }
        return this;
    }

    /**
     * 获取键值
     *
     * @param key 仅在当前数据为JSONObject时取值，JSONArray、"值"等不处理
     * @return 当前数据原样返回
     */
    public TDObject get(String key) {
        return get(key, null);
    }

    /**
     * 获取键值
     *
     * @param key          仅在当前数据为JSONObject时取值，JSONArray、"值"等不处理
     * @param defaultValue 默认值
     * @return 当前数据原样返回
     */
    public TDObject get(String key, Object defaultValue) {
        // Once the value is null, later get calls return at once, so their defaultValue is not
        // applied.
        if (this.configValues == null) {
            return this;
        }
        // The key is always recorded; fallback applies only while the path holds at most two keys.
        keyList.add(key);
        // On a value that is not a JSONObject, a String key leaves the value unchanged, although
        // the key is still counted in keyList.
        if (this.configValues instanceof JSONObject) {
            this.configValues = ((JSONObject) this.configValues).opt(key);
        }
        // Example: get("a").get("b") with "b" absent from the config but present in the defaults
        // yields defaults.a.b; a later get then navigates that value and has no defaults left.
        if (this.configValues == null && keyList.size() <= 2) {
            this.configValues = getDefaultValue();
            this.defaultValues = null;
        }
        if (this.configValues == null) {
            this.configValues = defaultValue;
        }
        return this;
    }

    /**
     * 将当前数据值作为Long值
     *
     * @return Long或null
     */
    public Long longValue() {
        // A Double is not converted and gives null, and a string such as "1.5" fails Long.valueOf
        // and also gives null.
        try {
            if (this.configValues instanceof Integer) {
                return ((Integer) this.configValues).longValue();
            }
            if (this.configValues instanceof Long) {
                return (Long) this.configValues;
            }
            if (this.configValues instanceof String) {
                return Long.valueOf(this.configValues.toString());
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * 将当前数据值作为JSONObject
     *
     * @return JSONObject或null
     */
    public JSONObject objectValue() {
        try {
            // A String value is parsed as a JSON object. Malformed text, or any other type, gives
            // null.
            if (this.configValues instanceof JSONObject) {
                return (JSONObject) this.configValues;
            }
            if (this.configValues instanceof String) {
                String json = this.configValues.toString();
                return new JSONObject(json);
            }
        } catch (Exception ignore) {
        }
        return null;
    }

    /**
     * 将当前数据值作为String值
     *
     * @return String或null
     */
    public String stringValue() {
        // Non-string values use toString, so a JSONObject gives its JSON text and an Integer gives
        // its digits.
        if (this.configValues == null) {
            return null;
        }
        if (this.configValues instanceof String) {
            return (String) this.configValues;
        }
        return this.configValues.toString();
    }

    /**
     * 数据过滤器接口
     */
    public interface IFilter {

        /**
         * 过滤数据
         *
         * @param val JSONArray中的单个值
         * @return true: 保留；false：移除
         */
        boolean filter(TDObject val);
    }
}
