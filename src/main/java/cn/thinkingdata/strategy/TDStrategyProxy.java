/*
 * String- and int-based bridge over TDStrategy for callers that pass JSON text instead of org.json
 * objects. It converts the mode int and the params string on the way in, and flattens each
 * TDStrategyResult into a JSON string on the way out. Every call delegates to TDStrategy.
 */
package cn.thinkingdata.strategy;

import android.content.Context;

import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;
import cn.thinkingdata.strategy.utils.StrategyLog;

import org.json.JSONException;
import org.json.JSONObject;

public class TDStrategyProxy {

    public interface StrategyResultListener {
        void onTriggerResult(String result);
    }

    /**
     * 初始化sdk
     */
    public static void init(Context context, String appId, String serverUrl, int mode) {
        TDStrategySettings settings = new TDStrategySettings(appId, serverUrl);
        // Mode 1 selects DEBUG; any other value keeps the mode the TDStrategySettings constructor
        // set.
        if (mode == 1) {
            settings.mode = TDStrategy.TDStrategyMode.DEBUG;
        }
        TDStrategy.init(context, settings);
    }

    /**
     * 设置监听
     */
    public static void setTriggerListener(final StrategyResultListener listener) {
        // A wrapper is always installed, so passing null replaces any earlier listener with one
        // that drops results.
        TDStrategy.setTriggerListener(new TDStrategyResultListener() {
            @Override
            public void onTriggerResult(TDStrategyResult result) {
                if (listener != null) {
                    JSONObject target = new JSONObject();
                    try {
                        // Null result fields are left out, since put with null removes the key. If
                        // a put throws, the listener receives "{}" instead.
                        target.put("appId", result.appId);
                        target.put("taskId", result.taskId);
                        target.put("channelMsgType", result.channelMsgType);
                        target.put("pushId", result.pushId);
                        target.put("content", result.content);
                        target.put("userParams", result.userParams);
                        target.put("opsProperties", result.opsProperties);
                        listener.onTriggerResult(target.toString());
                    } catch (JSONException e) {
                        listener.onTriggerResult("{}");
                    }
                }
            }
        });
    }

    /**
     * 添加用户属性
     */
    public static void addClientParams(String params) {
        try {
            // Invalid JSON, or text that is not an object, is logged and dropped instead of
            // reaching TDStrategy.
            JSONObject clientParams = new JSONObject(params);
            TDStrategy.addClientParams(clientParams);
        } catch (Exception e) {
            StrategyLog.info("addClientParams failed, params is not a JSON object: " + params);
        }
    }

    /**
     * 删除指定用户属性
     */
    public static void removeClientParam(String key) {
        try {
            // Any exception is swallowed, so the caller never sees a failure.
            TDStrategy.removeClientParam(key);
        } catch (Exception e) {
        }
    }

    /**
     * 设置日志开关
     */
    public static void enableLog(boolean enable) {
        TDStrategy.enableLog(enable);
    }


}
