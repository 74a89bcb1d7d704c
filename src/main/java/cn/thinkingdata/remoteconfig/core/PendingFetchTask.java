/*
 * Fetches every template code queued by InitializeTask while the network was down, then empties
 * the queue. NetworkRecoveryHandler's scheduling is what leads here.
 */
package cn.thinkingdata.remoteconfig.core;

import java.util.Iterator;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

public final class PendingFetchTask implements Runnable {
    public final RemoteConfigManager manager;

    public PendingFetchTask(RemoteConfigManager manager) {
        this.manager = manager;
    }

    @Override
    public final void run() {
        // The message is logged once per queued code.
        Iterator<String> iterator = this.manager.pendingTemplateCodes.iterator();
        while (iterator.hasNext()) {
            String templateCode = iterator.next();
            RemoteConfigLogger.logInfo("network is available , fetch remote config");
            RemoteConfigManager manager = this.manager;
            manager.fetchConfig(templateCode, 1, false);
        }
        // The queue is cleared after the loop, so each queued code is fetched once per run.
        this.manager.pendingTemplateCodes.clear();
    }
}
