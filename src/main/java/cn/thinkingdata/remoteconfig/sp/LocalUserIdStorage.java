/*
 * Keeps a String under "local_user_id". Load reads an empty string when the key is absent, and
 * save writes through apply, which reaches disk in the background.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LocalUserIdStorage extends SharedPreferencesStorage<String> {
    public LocalUserIdStorage(Future<SharedPreferences> storedPrefs) {
        super(storedPrefs, "local_user_id");
    }

    @Override
    public final void load(SharedPreferences prefs) {
        data = prefs.getString(storageKey, "");
    }

    @Override
    public final void save(SharedPreferences.Editor editor, String value) {
        editor.putString(storageKey, value);
        editor.apply();
    }
}
