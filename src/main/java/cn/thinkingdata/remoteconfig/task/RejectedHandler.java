/*
 * Logs a task that an executor refused and drops it, so the refusal never throws to the caller.
 */
package cn.thinkingdata.remoteconfig.task;

import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

/**
 * A rejected task (the pools' queues are unbounded, so only after shutdown) is logged and dropped.
 */
public final class RejectedHandler implements RejectedExecutionHandler {
  @Override
  public void rejectedExecution(Runnable r, ThreadPoolExecutor executor) {
    // The task is not retried.
    RemoteConfigLogger.logError("task rejected: " + r);
  }
}
