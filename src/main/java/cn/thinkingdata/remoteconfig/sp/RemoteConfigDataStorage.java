/*
 * Keeps one template's last fetched config as JSON text under the key "config_data_" plus the
 * template code, so each template has its own entry.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

/**
 * The last fetched config of one template (type 1002), as {"config","type","expirationPeriod"}.
 */
public final class RemoteConfigDataStorage extends SharedPreferencesStorage<String> {
    public RemoteConfigDataStorage(Future<SharedPreferences> storedPrefs, String templateCode) {
        super(storedPrefs, "config_data_" + templateCode);
    }

    @Override
    public final String create() {
        // An empty JSON object, so a template that was never fetched still parses.
        return "{}";
    }
}
