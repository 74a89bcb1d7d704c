/*
 * Keeps one template's default values as JSON text under the key "default_config_" plus the
 * template code, so each template has its own entry.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

/**
 * The default values of one template (type 1008), as {"config","type"}.
 */
public final class DefaultConfigStorage extends SharedPreferencesStorage<String> {
    public DefaultConfigStorage(Future<SharedPreferences> storedPrefs, String templateCode) {
        super(storedPrefs, "default_config_" + templateCode);
    }

    @Override
    public final String create() {
        // An empty JSON object, so readers can always parse the text.
        return "{}";
    }
}
