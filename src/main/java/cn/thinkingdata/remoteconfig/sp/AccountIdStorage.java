/*
 * Keeps the last account id under the preferences key "account_id" through
 * SharedPreferencesStorage, and create supplies an empty string.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.SharedPreferences;

import cn.thinkingdata.core.sp.SharedPreferencesStorage;

import java.util.concurrent.Future;

/**
 * The account id of the last account change (type 1004); empty when none.
 */
public final class AccountIdStorage extends SharedPreferencesStorage<String> {
    public AccountIdStorage(Future<SharedPreferences> storedPrefs) {
        super(storedPrefs, "account_id");
    }

    @Override
    public final String create() {
        // An empty string stands for "no account change recorded".
        return "";
    }
}
