/*
 * Lazily created singleton around a one-thread pool with an unbounded queue, so submitted tasks
 * run one at a time in submission order. execute prints and swallows any exception thrown while
 * submitting rather than passing it to the caller.
 */
package cn.thinkingdata.remoteconfig.task;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TaskExecutor {
  public final ThreadPoolExecutor executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS,
      new LinkedBlockingQueue<>(), new RejectedHandler());
  public static volatile TaskExecutor instance;

  public TaskExecutor() {
  }

  public static TaskExecutor getInstance() {
    if (instance == null) {
      // Double-checked locking; instance is volatile so that other threads see the fully built
      // executor.
      synchronized(TaskExecutor.class) {
        if (instance == null) {
          instance = new TaskExecutor();
        }
      }
    }

    return instance;
  }

  public final void execute(Runnable task) {
    try {
      this.executor.execute(task);
    } catch (Exception e) {
      e.printStackTrace();
    }

  }
}
