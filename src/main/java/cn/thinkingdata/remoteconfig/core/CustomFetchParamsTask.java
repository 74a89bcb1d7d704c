package cn.thinkingdata.remoteconfig.core;

import java.util.Iterator;

import org.json.JSONObject;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

/**
 * Merges caller fetch parameters into the store's params as strings, overwriting existing keys.
 * opt returns null only for a missing key, so JSONObject.NULL values are stored as the text
 * "null".
 */
public final class CustomFetchParamsTask implements Runnable {
    public final RemoteConfigStore manager;
    public final JSONObject params;

    public CustomFetchParamsTask(RemoteConfigStore manager, JSONObject params) {
        this.manager = manager;
        this.params = params;
    }

    @Override
    public final void run() {
        RemoteConfigStore manager = this.manager;
        JSONObject params = this.params;
        if (params != null) {
            // Without a params map nothing is merged, but the result is still logged.
            if (manager.params != null) {
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object obj = params.opt(key);
                    if (obj != null) {
                        manager.params.put(key, obj.toString());
                    }
                }
            }
            RemoteConfigLogger.logInfo("custom fetch params result is %s", manager.params);
        }
    }
}
