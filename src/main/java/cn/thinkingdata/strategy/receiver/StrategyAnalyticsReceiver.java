/*
 * Passes tracked events from the analytics side to the strategy tasks. onDataEnqueued stamps each
 * event with its arrival time and queues the event onto TaskExecutor. The queued work then hands
 * it to the app's TaskManager if one exists by then. The other observer callbacks do nothing.
 */
package cn.thinkingdata.strategy.receiver;

import android.os.SystemClock;

import cn.thinkingdata.core.receiver.TDObserver;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.task.TaskExecutor;

import org.json.JSONObject;

/**
 * Takes the events that the analytics side enqueues: each goes to its app's TaskManager on the
 * strategy executor, with the time it arrived. Apps that TDStrategy.init did not start are left
 * alone. Account changes reach the tasks through remote config (StrategyRemoteConfigReceiver).
 */
public final class StrategyAnalyticsReceiver implements TDObserver {

    @Override
    public void onDataEnqueued(final String appId, final JSONObject data) {
        // The time is taken on the arriving thread, before queuing, so executor delays do not
        // shift it. elapsedRealtime does not jump when the wall clock changes.
        final long timestamp = SystemClock.elapsedRealtime();
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The manager is looked up when the task runs, not when the event arrives.
                TaskManager manager = TaskManager.instances.get(appId);
                if (manager != null) {
                    manager.onTrackEvent(data, timestamp);
                }
            }
        });
    }

    @Override
    public void onDistinctIdReceived(String accountId, String distinctId, String appId) {
    }

    @Override
    public void onTimeCalibrated() {
    }

    @Override
    public void onLoginReceived(String accountId, String distinctId, String appId) {
    }

    @Override
    public void onLogoutReceived(String distinctId, String appId) {
    }

    @Override
    public void onSdkInitReceived(String appId) {
    }
}
