/*
 * Only the started and stopped callbacks act; the count is unsynchronized and relies on lifecycle
 * callbacks arriving on the main thread.
 */
package cn.thinkingdata.remoteconfig.receiver;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import cn.thinkingdata.remoteconfig.task.ConfigScheduler;
import cn.thinkingdata.remoteconfig.task.StaleConfigRefresher;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;

/**
 * Counts started activities; when the count leaves zero the app has come to the foreground, and
 * stale configs are refreshed on the TaskExecutor.
 */
public final class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {
    private int startedCount;

    @Override
    public void onActivityStarted(Activity activity) {
        // Post-increment compares the old value, so only the 0 to 1 step queues a refresh; two
        // activities started back to back give one refresh.
        if (startedCount++ == 0) {
            TaskExecutor.getInstance().execute(new StaleConfigRefresher(ConfigScheduler.getInstance()));
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // Keeps the count from going negative when a stop has no matching start, such as for an
        // activity started before this tracker was registered.
        if (startedCount > 0) {
            startedCount--;
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
