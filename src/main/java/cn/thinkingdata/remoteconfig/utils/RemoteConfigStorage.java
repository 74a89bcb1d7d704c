/*
 * Keeps one lazily created singleton that wraps the "td_remote_config_sp" SharedPreferences file.
 * init must run before putValue, which otherwise drops writes silently.
 */
package cn.thinkingdata.remoteconfig.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class RemoteConfigStorage {
    public static RemoteConfigStorage instance;
    public SharedPreferences preferences;

    public static RemoteConfigStorage getInstance() {
        if (instance == null) {
            instance = new RemoteConfigStorage();
        }
        return instance;
    }

    /**
     * Only the first context is used; later calls keep the existing preferences. Mode 0 is
     * Context.MODE_PRIVATE.
     */
    public final void init(Context context) {
        if (preferences == null) {
            preferences = context.getSharedPreferences("td_remote_config_sp", 0);
        }
    }

    public final void putValue(String key, String value) {
        SharedPreferences preferences = this.preferences;
        if (preferences == null) {
            return;
        }
        preferences.edit().putString(key, value).apply();
    }

}
