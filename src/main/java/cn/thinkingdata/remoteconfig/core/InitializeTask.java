/*
 * Performs SDK start-up for one template. It initializes the ConfigCenter and the shared storage,
 * loads the local system config, and stops there if remote config is stopped for the app.
 * Otherwise it registers lifecycle callbacks, the template schedule and the network observer, then
 * either fetches at once or queues the template code for PendingFetchTask when there is no
 * network.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;

import cn.thinkingdata.core.utils.NetWorkUtils;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.ConfigScheduler;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigStorage;

public final class InitializeTask implements Runnable {
    public final RemoteConfigManager manager;
    public final TDRemoteConfigSettings settings;

    public InitializeTask(RemoteConfigManager manager, TDRemoteConfigSettings settings) {
        this.manager = manager;
        this.settings = settings;
    }

    @Override
    public final void run() {
        // ConfigCenter.initialize runs first, so the storage, user id and template cache exist
        // before anything is scheduled or fetched.
        RemoteConfigManager.getConfig(this.manager).initialize(this.settings.templateCode);
        RemoteConfigStorage.getInstance().init(manager.context);
        SystemConfigManager sysManager = SystemConfigManager.getInstance();
        sysManager.loadLocalConfig(this.settings.appId, this.settings.serverUrl);
        // The stop check follows loadLocalConfig, so it reflects the locally stored system config
        // for this app and server.
        if (SystemConfigManager.getInstance().isRCCStop(this.settings.appId)) return;
        ConfigScheduler scheduler = ConfigScheduler.getInstance();
        scheduler.registerLifecycleCallbacks(this.manager.context);
        ConfigScheduler.getInstance().addConfig(this.settings);
        RemoteConfigManager.registerNetworkObserver(this.manager);
        Context context = this.manager.context;
        boolean networkAvailable = NetWorkUtils.isNetWorkAvailable(context);
        // Offline, the template code is queued in pendingTemplateCodes. PendingFetchTask fetches
        // queued codes once the network returns.
        if (networkAvailable) {
            this.manager.fetchConfig(this.settings.templateCode, 3, false);
        } else {
            RemoteConfigManager.getPendingTemplateCodes(this.manager).add(this.settings.templateCode);
        }
        RemoteConfigLogger.logInfo(String.format("TDRemoteConfig SDK initialize success with appId = %s , templateCode = %s , version = %s", this.settings.appId, this.settings.templateCode, "1.1.4"));
    }
}
