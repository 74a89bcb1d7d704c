/*
 * Keeps the last client user id under the preferences key "client_user_id" through
 * SharedPreferencesStorage, and create supplies an empty string.
 */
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
    public final String create() {
        // An empty string stands for "no client user recorded".
        return "";
    }
}
