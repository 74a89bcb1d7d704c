/*
 * Gates SDK info logging on the static debugEnabled flag. refreshDebugFlag sets it when the system
 * property debug.ta.strategy.log is exactly "true", and nothing here ever clears it.
 */
package cn.thinkingdata.strategy.utils;

import cn.thinkingdata.core.utils.LogUtil;
import cn.thinkingdata.core.utils.TDCommonUtil;

public final class StrategyLog {
    public static boolean debugEnabled;

    public static void refreshDebugFlag() {
        if (isLogPropEnabled()) {
            debugEnabled = true;
        }
    }

    public static void info(String msg) {
        if (debugEnabled) {
            LogUtil.i("TDStrategySDK", "[ThinkingData] Info: " + msg);
        }
    }

    public static boolean isLogPropEnabled() {
        String logProperty = TDCommonUtil.getProp("debug.ta.strategy.log", "false");
        return "true".equals(logProperty);
    }
}
