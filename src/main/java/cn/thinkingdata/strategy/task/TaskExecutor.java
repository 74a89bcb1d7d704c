/*
 * Runs submitted tasks one at a time, in the order they were submitted, on one worker thread owned
 * by a lazily created shared singleton. Core and maximum pool size are both 1 and the deque has no
 * bound, so tasks wait in the queue instead of starting extra threads. Any exception thrown by
 * execute is printed, not passed to the caller.
 */
package cn.thinkingdata.strategy.task;

import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 内存线程池
 */
public final class TaskExecutor {
    public static volatile TaskExecutor instance;
    public final ThreadPoolExecutor executor;
    
    // Singleton
    public TaskExecutor() {
        executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingDeque<>(), new StrategyThreadFactory());
    }

    public static TaskExecutor getInstance() {
        // Double-checked locking: the second null check inside the lock stops two racing threads
        // from each building a pool, and the volatile field lets other threads see the finished
        // instance.
        if (instance == null) {
            synchronized (TaskExecutor.class) {
                if (instance == null) {
                    instance = new TaskExecutor();
                }
            }
        }
        return instance;
    }

    public final void execute(Runnable command) {
        try {
            executor.execute(command);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    static final class StrategyThreadFactory implements ThreadFactory {
        private final ThreadGroup group;
        private final String name;
    
        StrategyThreadFactory() {
            SecurityManager securityManager = System.getSecurityManager();
            group = securityManager != null ? securityManager.getThreadGroup() : Thread.currentThread().getThreadGroup();
            // NUMBER is static, so each factory gets its own prefix; the first factory's first
            // thread is "pool-td-strategy-1-thread-1".
            name = "pool-td-strategy-" + NUMBER.getAndIncrement() + "-thread-";
        }
    
        public final Thread newThread(Runnable r) {
            Thread thread = new Thread(group, r, name + threadNumber.getAndIncrement(), 0);
            // New threads inherit daemon status and priority from the thread that creates them, so
            // both are reset here.
            if (thread.isDaemon()) {
                thread.setDaemon(false);
            }
            if (thread.getPriority() != Thread.NORM_PRIORITY) {
                thread.setPriority(Thread.NORM_PRIORITY);
            }
            return thread;
        }
    
        private static final AtomicInteger NUMBER = new AtomicInteger(1);
        private final AtomicInteger threadNumber = new AtomicInteger(1);
    }
}
