// Stand-in for the core library of the SDK's maker (not part of this project).
// Reading an Android system property (e.g. one set with `adb shell setprop`).
package cn.thinkingdata.core.utils;

import java.lang.reflect.Method;

public final class TDCommonUtil {
    private TDCommonUtil() {
    }

    /** The system property's value, or defaultValue when it is unset, empty or unreadable. */
    public static String getProp(String key, String defaultValue) {
        try {
            Class<?> props = Class.forName("android.os.SystemProperties");
            Method get = props.getMethod("get", String.class, String.class);
            String value = (String) get.invoke(null, key, defaultValue);
            return value == null || value.isEmpty() ? defaultValue : value;
        } catch (Exception e) {
            return defaultValue;
        }
    }
}
