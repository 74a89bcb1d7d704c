/*
 * Keeps a String under the key "last_modify_file", with an empty string as the default value from
 * create.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

public final class LastModifyFileStorage extends SharedPreferencesStorage<String> {
    public LastModifyFileStorage(Future<SharedPreferences> storedPrefs) {
        super(storedPrefs, "last_modify_file");
    }

    @Override
    public final String create() {
        return "";
    }
}
