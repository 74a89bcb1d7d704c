package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LastFetchTimeStorage extends SharedPreferencesStorage<Long> {
    /**
     * The second argument becomes a key suffix. RemoteConfigStorage passes the template code, so
     * template "a1" gives the key "last_fetch_time_a1".
     */
    public LastFetchTimeStorage(Future<SharedPreferences> storedPrefs, String templateCode) {
        super(storedPrefs, "last_fetch_time_" + templateCode);
    }

    @Override
    public final void load(SharedPreferences prefs) {
        // A missing key loads as 0.
        data = prefs.getLong(storageKey, 0);
    }

    @Override
    public final void save(SharedPreferences.Editor editor, Long value) {
        editor.putLong(storageKey, value);
        editor.apply();
    }
}
