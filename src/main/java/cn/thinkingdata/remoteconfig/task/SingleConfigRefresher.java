/*
 * Runnable that refetches one request's template with true as the third argument. It does nothing
 * when the request is null or its app has no RemoteConfigManager. ConfigScheduler submits it for
 * message 3.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;

public final class SingleConfigRefresher implements Runnable {
  public final ConfigRequest config;

  public SingleConfigRefresher(ConfigRequest config) {
    this.config = config;
  }

  @Override
  public final void run() {
    if (this.config == null) {
      return;
    }
    RemoteConfigManager manager = RemoteConfigManager.getInstance(this.config.appId);
    if (manager == null) {
      return;
    }
    manager.fetchConfig(this.config.templateCode, 1, true);
  }
}
