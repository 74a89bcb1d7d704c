/*
 * Runnable that re-checks one of ConfigScheduler's two request lists on each timer tick. It
 * iterates the list returned by RemoteConfigUtils.copyTasks and skips requests whose app has no
 * manager or whose template is not stored. For the rest it reports expiry to observers and starts
 * a fetch through the app's RemoteConfigManager.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.core.RemoteConfigStore;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.Iterator;

public final class ConfigExpiryChecker implements Runnable {
  public final int mode;
  public final ConfigScheduler scheduler;

  public ConfigExpiryChecker(ConfigScheduler scheduler, int mode) {
    this.scheduler = scheduler;
    this.mode = mode;
  }

  @Override
  public final void run() {
    // Mode 1 selects the normal list, and any other value falls through to the debug list.
    Iterator<ConfigRequest> iterator = RemoteConfigUtils.copyTasks(this.mode == 1 ? this.scheduler.normalConfigs : this.scheduler.debugConfigs).iterator();

    while(true) {
      while(true) {
        ConfigRequest config;
        RemoteConfigManager manager;
        RemoteConfigStore store;
        // The do-while keeps advancing until it finds a request whose app has a manager, or
        // returns when the list runs out.
        do {
          if (!iterator.hasNext()) {
            return;
          }

          config = iterator.next();
          manager = RemoteConfigManager.getInstance(config.appId);
        } while(manager == null);

        store = manager.config.getTemplate(config.templateCode);
        if (store != null) {
          // expirationTime is in seconds
          boolean isExpired = System.currentTimeMillis() / 1000L > store.expirationTime;
          if (isExpired) {
            RemoteConfigLogger.logInfo("remote config is expired");
          }

          // An expirationTime of 0 forces a refresh as well. For example, now = 1000 s against an
          // expiry of 900 is expired, and an expiry of 0 refreshes whatever the clock says.
          boolean refresh = store.expirationTime == 0L || isExpired;
          if (refresh) {
            // Observers are notified before the fetch starts, with the store's current user ID.
            TDRemoteConfigObservable.getInstance().notifyOnConfigExpired(config.appId, config.templateCode, store.center.userId);
          }

          // Debug requests are refetched on every tick even when nothing has expired, and they
          // pass false as the third argument.
          if (refresh || config.debug) {
            manager.fetchConfig(config.templateCode, 1, false);
          }
        }
      }
    }
  }
}
