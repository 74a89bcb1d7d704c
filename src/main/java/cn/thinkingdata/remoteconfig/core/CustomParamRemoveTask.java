/*
 * Removes one key from a store's custom fetch params map.
 */
package cn.thinkingdata.remoteconfig.core;

public final class CustomParamRemoveTask implements Runnable {
    public final RemoteConfigStore store;
    public final String key;

    public CustomParamRemoveTask(RemoteConfigStore store, String key) {
        this.store = store;
        this.key = key;
    }

    @Override
    public final void run() {
        RemoteConfigStore store = this.store;
        String key = this.key;
        // A null key is ignored.
        if (key != null) {
            store.params.remove(key);
        }
    }
}
