// Stand-in for the core library of the SDK's maker (not part of this project).
// Log lines to android.util.Log (callers decide whether to log).
package cn.thinkingdata.core.utils;

import android.util.Log;

public final class LogUtil {
    private LogUtil() {
    }

    public static void i(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void e(String tag, String msg) {
        Log.e(tag, msg);
    }

    public static void e(String tag, String msg, Throwable t) {
        Log.e(tag, msg, t);
    }
}
