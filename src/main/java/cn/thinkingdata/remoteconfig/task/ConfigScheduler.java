/*
 * Singleton that holds the normal and debug request lists and drives periodic checks on its own
 * handler thread. addConfig files each request by mode and starts a self-renewing timer message:
 * what 1 every 30 seconds for normal requests, what 2 every 5 seconds for debug ones. Each tick
 * submits a ConfigExpiryChecker to TaskExecutor and queues the next tick. Message 3 carries one
 * request in msg.obj and submits a SingleConfigRefresher. The lists are plain ArrayLists shared
 * between callers and the worker thread.
 */
package cn.thinkingdata.remoteconfig.task;

import android.app.Application;
import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.receiver.ActivityLifecycleTracker;

import java.util.ArrayList;

public final class ConfigScheduler {
  public final ArrayList<ConfigRequest> normalConfigs = new ArrayList<>();
  public final ArrayList<ConfigRequest> debugConfigs = new ArrayList<>();
  /**
   * Guards registerLifecycleCallbacks so that only one ActivityLifecycleTracker is registered per
   * scheduler.
   */
  public boolean registered = false;
  public final ConfigScheduler.SchedulerHandler timerHandler;
  public final ConfigScheduler.SchedulerHolder holder = new ConfigScheduler.SchedulerHolder();
  public static ConfigScheduler instance;

  public ConfigScheduler() {
    // getLooper on a started HandlerThread waits until the thread has prepared its looper, so the
    // handler can be built right after start().
    HandlerThread timerThread = new HandlerThread("remote.sdk.timerWorker", 1);
    timerThread.start();
    this.timerHandler = new ConfigScheduler.SchedulerHandler(timerThread.getLooper());
  }

  /**
   * Lazily builds the single scheduler, and with it its timer thread, on first use.
   */
  public static ConfigScheduler getInstance() {
    if (instance == null) {
      instance = new ConfigScheduler();
    }

    return instance;
  }

  public final void addConfig(TDRemoteConfigSettings settings) {
    ConfigRequest config = new ConfigRequest(settings.appId, settings.templateCode);
    if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
      config.debug = true;
      this.debugConfigs.add(config);
      // The hasMessages check keeps at most one pending tick per type, so adding several debug
      // requests does not multiply the timer.
      if (!this.timerHandler.hasMessages(2)) {
        this.timerHandler.sendEmptyMessageDelayed(2, 5000L);
      }
    } else {
      config.debug = false;
      this.normalConfigs.add(config);
      if (!this.timerHandler.hasMessages(1)) {
        this.timerHandler.sendEmptyMessageDelayed(1, 30000L);
      }
    }

  }

  public final void removeConfig(String appId, String templateCode) {
    // list.remove matches by ConfigRequest.equals against this new object, and both lists are
    // tried because the caller does not pass the mode. The timers keep ticking even when the lists
    // are empty.
    ConfigRequest config = new ConfigRequest(appId, templateCode);
    this.normalConfigs.remove(config);
    this.debugConfigs.remove(config);
  }

  public final void registerLifecycleCallbacks(Context context) {
    if (!this.registered) {
      // The application context is cast to Application to reach
      // registerActivityLifecycleCallbacks.
      Application application = (Application)context.getApplicationContext();
      application.registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
      this.registered = true;
    }
  }

  public final class SchedulerHolder {
  }

  public final class SchedulerHandler extends Handler {
    public SchedulerHandler(Looper looper) {
      super(looper);
    }

    // 1: periodic check of normal configs, 2: periodic check of debug configs, 3: refresh of a single config
    @Override
    public final void handleMessage(Message msg) {
      super.handleMessage(msg);
      switch(msg.what) {
      case 1:
        if (ConfigScheduler.this.holder != null) {
          TaskExecutor.getInstance().execute(new ConfigExpiryChecker(ConfigScheduler.this, 1));
        }

        // The next tick is queued right after submitting, without waiting for the checker to
        // finish. If a tick is already pending from addConfig, no second one is added.
        if (!ConfigScheduler.this.timerHandler.hasMessages(1)) {
          ConfigScheduler.this.timerHandler.sendEmptyMessageDelayed(1, 30000L);
        }
        break;
      case 2:
        if (ConfigScheduler.this.holder != null) {
          TaskExecutor.getInstance().execute(new ConfigExpiryChecker(ConfigScheduler.this, 2));
        }

        if (!ConfigScheduler.this.timerHandler.hasMessages(2)) {
          ConfigScheduler.this.timerHandler.sendEmptyMessageDelayed(2, 5000L);
        }
        break;
      case 3:
        // msg.obj is expected to hold a ConfigRequest, and SingleConfigRefresher returns early if
        // it is null.
        ConfigRequest config = (ConfigRequest)msg.obj;
        if (ConfigScheduler.this.holder != null) {
          TaskExecutor.getInstance().execute(new SingleConfigRefresher(config));
        }
      }

    }
  }
}
