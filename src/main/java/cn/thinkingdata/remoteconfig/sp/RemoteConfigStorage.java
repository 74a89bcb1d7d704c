package cn.thinkingdata.remoteconfig.sp;

import android.content.Context;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.core.sp.SharedPreferencesStorage;

/**
 * Per-app preferences file "td.remote.config." plus the appId. Its three storages are built for a
 * single template code at a time.
 */
public final class RemoteConfigStorage extends AbstractStoragePlugin {
    public RemoteConfigDataStorage configDataStorage;
    public DefaultConfigStorage defaultConfigStorage;
    public LastFetchTimeStorage lastFetchTimeStorage;

    public RemoteConfigStorage(Context context, String appId, String templateCode) {
        super(context, "td.remote.config." + appId);
        initStorages(templateCode);
    }

    /**
     * Replaces all three storages with ones built for the given template code. Any reference still
     * held to an old storage keeps using the old template.
     */
    public final void initStorages(String templateCode) {
        this.configDataStorage = new RemoteConfigDataStorage(storedSharedPrefs, templateCode);
        this.defaultConfigStorage = new DefaultConfigStorage(storedSharedPrefs, templateCode);
        this.lastFetchTimeStorage = new LastFetchTimeStorage(storedSharedPrefs, templateCode);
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
                storage = (SharedPreferencesStorage<T>) defaultConfigStorage;
                break;
        }
        return storage;
    }
}
