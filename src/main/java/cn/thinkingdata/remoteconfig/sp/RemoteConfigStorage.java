package cn.thinkingdata.remoteconfig.sp;

import android.content.Context;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.core.sp.SharedPreferencesStorage;

/**
 * Per-app preferences file "td.remote.config." plus the appId. Its three storages are built for a
 * single account id at a time.
 */
public final class RemoteConfigStorage extends AbstractStoragePlugin {
    public RemoteConfigDataStorage configDataStorage;
    public RemoteConfigFlagStorage configFlagStorage;
    public LastFetchTimeStorage lastFetchTimeStorage;

    public RemoteConfigStorage(Context context, String appId, String accountId) {
        super(context, "td.remote.config." + appId);
        initStorages(accountId);
    }

    /**
     * Replaces all three storages with ones built for the given account id. Any reference still
     * held to an old storage keeps using the old account.
     */
    public final void initStorages(String accountId) {
        this.configDataStorage = new RemoteConfigDataStorage(storedSharedPrefs, accountId);
        this.configFlagStorage = new RemoteConfigFlagStorage(storedSharedPrefs, accountId);
        this.lastFetchTimeStorage = new LastFetchTimeStorage(storedSharedPrefs, accountId);
    }

    /**
     * Nothing to create here, because the constructor already builds the storages through
     * initStorages.
     */
    @Override
    public final void createStorage(Context context) {

    }

    // Maps a storage type id to its storage; unknown ids give null.
    @SuppressWarnings("unchecked")
    @Override
    public final <T> SharedPreferencesStorage<T> getSharePreferenceStorage(int type) {
        SharedPreferencesStorage<T> storage = null;
        switch (type) {
            case 1001:
                storage = (SharedPreferencesStorage<T>) lastFetchTimeStorage;
                break;

            case 1002:
                storage = (SharedPreferencesStorage<T>) configDataStorage;
                break;

            case 1008:
                storage = (SharedPreferencesStorage<T>) configFlagStorage;
                break;
        }
        return storage;
    }
}
