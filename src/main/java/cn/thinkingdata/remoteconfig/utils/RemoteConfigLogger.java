/*
 * Gates all remote-config logging behind the static debugEnabled flag and writes through LogUtil
 * under one tag with a fixed prefix; nothing is logged while the flag is false.
 */
package cn.thinkingdata.remoteconfig.utils;

import cn.thinkingdata.core.utils.LogUtil;

public final class RemoteConfigLogger {

    /**
     * Public and mutable; it defaults to false, so every log call does nothing until something
     * sets it.
     */
    public static boolean debugEnabled = false;

    public static void logError(final Exception e) {
        if (debugEnabled) {
            LogUtil.e("TDRemoteConfigSDK",
                    "[ThinkingData] Error: " + "get config fail with reason ", e);
        }
    }

    public static void logError(final String msg) {
        if (debugEnabled) {
            LogUtil.e("TDRemoteConfigSDK",
                    "[ThinkingData] Error: " + msg);
        }
    }

    public static void logInfo(String format, Object... args) {
        if (debugEnabled) {
            // Formatting runs only when logging is enabled, so disabled calls skip String.format;
            // a format that does not match args throws only when enabled.
            String msg = String.format(format, args);
            LogUtil.i("TDRemoteConfigSDK",
                    "[ThinkingData] Info: " + msg);

        }
    }

    public static void logInfo(String msg) {
        if (debugEnabled) {
            LogUtil.i("TDRemoteConfigSDK",
                    "[ThinkingData] Info: " + msg);
        }
    }
}
