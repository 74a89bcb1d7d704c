/*
 * Keeps a long under "user_id_expired_time". Load gives -1 when the key is absent, and save writes
 * the value through apply, which reaches disk in the background.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class UserIdExpiredTimeStorage extends SharedPreferencesStorage<Long> {
    public UserIdExpiredTimeStorage(Future<SharedPreferences> storedPrefs) {
        super(storedPrefs, "user_id_expired_time");
    }

    @Override
    public final void load(SharedPreferences prefs) {
        data = prefs.getLong(storageKey, -1);
    }

    @Override
    public final void save(SharedPreferences.Editor editor, Long value) {
        editor.putLong(storageKey, value);
        editor.apply();
    }
}
