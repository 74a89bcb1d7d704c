/*
 * Merges a JSON object of custom fetch params into a store's string params map and logs the
 * result. ConfigCenter.initialize merges the settings' params in the same way.
 */
package cn.thinkingdata.remoteconfig.core;

import java.util.Iterator;

import org.json.JSONObject;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

public final class CustomFetchParamsTask implements Runnable {
    public final RemoteConfigStore store;
    public final JSONObject params;

    public CustomFetchParamsTask(RemoteConfigStore store, JSONObject params) {
        this.store = store;
        this.params = params;
    }

    @Override
    public final void run() {
        RemoteConfigStore store = this.store;
        JSONObject params = this.params;
        // A null params object does nothing and nothing is logged.
        if (params != null) {
            // When the store has no params map nothing is merged, but the result is still logged.
            if (store.params != null) {
                Iterator<String> iterator = params.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    Object obj = params.opt(key);
                    if (obj != null) {
                        // Each value is stored as its string form, so 5 becomes "5", and an
                        // existing key is overwritten.
                        store.params.put(key, obj.toString());
                    }
                }
            }
            RemoteConfigLogger.logInfo("custom fetch params result is %s", store.params);
        }
    }
}
