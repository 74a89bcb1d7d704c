package cn.thinkingdata.remoteconfig.core;

public final class CustomParamRemoveTask implements Runnable {
    public final RemoteConfigStore manager;
    public final String key;

    public CustomParamRemoveTask(RemoteConfigStore manager, String key) {
        this.manager = manager;
        this.key = key;
    }

    @Override
    public final void run() {
        RemoteConfigStore manager = this.manager;
        String key = this.key;
        // A null key is ignored; removing an absent key has no effect.
        if (key != null) {
            manager.params.remove(key);
        }
    }
}
