package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

/**
 * The client user id of the last account change (type 1003); empty when none.
 */
public final class ClientUserStorage extends SharedPreferencesStorage<String> {
    public ClientUserStorage(Future<SharedPreferences> storedPrefs) {
        super(storedPrefs, "client_user_id");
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
