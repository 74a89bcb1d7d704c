/*
 * Holds five per-app preference storages in one file named "td.app.config." plus the appId.
 * createStorage builds them all on the shared preferences future. getSharePreferenceStorage then
 * hands them out by numeric type id. The fields stay null until createStorage runs, so a lookup
 * before that returns null even for a known id.
 */
package cn.thinkingdata.remoteconfig.sp;

import android.content.Context;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.core.sp.SharedPreferencesStorage;

public final class AppConfigStorage extends AbstractStoragePlugin {
    public LocalUserIdStorage localUserIdStorage;
    public UserIdExpiredTimeStorage userIdExpiredTimeStorage;
    public ClientUserStorage clientUserStorage;
    public AccountIdStorage accountIdStorage;
    public LastModifyFileStorage lastModifyFileStorage;

    /**
     * The appId becomes part of the file name, so each app has its own file; appId "x" gives
     * "td.app.config.x".
     */
    public AppConfigStorage(Context context, String appId) {
        super(context, "td.app.config." + appId);
    }

    @Override
    public final void createStorage(Context context) {
        localUserIdStorage = new LocalUserIdStorage(storedSharedPrefs);
        userIdExpiredTimeStorage = new UserIdExpiredTimeStorage(storedSharedPrefs);
        clientUserStorage = new ClientUserStorage(storedSharedPrefs);
        accountIdStorage = new AccountIdStorage(storedSharedPrefs);
        lastModifyFileStorage = new LastModifyFileStorage(storedSharedPrefs);
    }

    // Maps a storage type id to its storage; unknown ids give null.
    @SuppressWarnings("unchecked")
    @Override
    public final <T> SharedPreferencesStorage<T> getSharePreferenceStorage(int type) {
        // The cast is unchecked. The caller's T must match the storage's type, for example Long
        // for 1007 and String for 1010 and 1009. Otherwise the mismatch shows up only when the
        // value is used.
        SharedPreferencesStorage<T> storage = null;
        switch (type) {
            case 1010:
                storage = (SharedPreferencesStorage<T>) localUserIdStorage;
                break;

            case 1007:
                storage = (SharedPreferencesStorage<T>) userIdExpiredTimeStorage;
                break;

            case 1003:
                storage = (SharedPreferencesStorage<T>) clientUserStorage;
                break;

            case 1004:
                storage = (SharedPreferencesStorage<T>) accountIdStorage;
                break;

            case 1009:
                storage = (SharedPreferencesStorage<T>) lastModifyFileStorage;
                break;
        }
        return storage;
    }
}
