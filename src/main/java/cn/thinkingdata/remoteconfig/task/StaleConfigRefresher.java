/*
 * Runnable that scans only the normal request list and refetches each stored template whose server
 * timestamp lags the current server time by more than six hours. Requests whose app has no manager
 * or whose template is not stored are skipped. Unlike ConfigExpiryChecker, it sends no expiry
 * notification.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.core.RemoteConfigStore;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigAnalytics;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.Iterator;

public final class StaleConfigRefresher implements Runnable {
  public final ConfigScheduler scheduler;

  public StaleConfigRefresher(ConfigScheduler scheduler) {
    this.scheduler = scheduler;
  }

  @Override
  public final void run() {
    Iterator<ConfigRequest> iterator = RemoteConfigUtils.copyTasks(this.scheduler.normalConfigs).iterator();

    while(true) {
      ConfigRequest config;
      RemoteConfigManager manager;
      do {
        if (!iterator.hasNext()) {
          return;
        }

        config = iterator.next();
        manager = RemoteConfigManager.getInstance(config.appId);
      } while(manager == null);

      RemoteConfigStore store = manager.config.getTemplate(config.templateCode);
      // Refetch when the stored config is older than six hours
      if (store != null && RemoteConfigAnalytics.getServerTimeMillis() - store.serverTimestamp > 21600000L) {
        manager.fetchConfig(config.templateCode, 1, true);
      }
    }
  }
}
