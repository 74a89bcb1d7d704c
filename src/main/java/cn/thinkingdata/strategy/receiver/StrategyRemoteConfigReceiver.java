/*
 * Passes remote config events to the strategy tasks. Each callback queues work onto TaskExecutor,
 * the executor that StrategyAnalyticsReceiver uses for events. The work looks up the app's
 * TaskManager and either applies the template's config or stops it. An applied config maps to
 * onConfigUpdate, while an account change and an expired config both map to stop.
 */
package cn.thinkingdata.strategy.receiver;

import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObserver;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.task.TaskExecutor;

/**
 * Takes remote config's events on the strategy executor: an applied config goes to the app's
 * TaskManager.onConfigUpdate, an account change or an expired config to TaskManager.stop, each
 * with its template code and client user id. Apps that TDStrategy.init did not start are left
 * alone.
 */
public final class StrategyRemoteConfigReceiver implements TDRemoteConfigObserver {

    @Override
    public void onConfigApplySuccess(String appId, String templateCode, String clientUserId) {
        dispatch(appId, templateCode, clientUserId, true);
    }

    @Override
    public void onChangeAccount(String appId, String templateCode, String clientUserId) {
        dispatch(appId, templateCode, clientUserId, false);
    }

    @Override
    public void onConfigExpired(String appId, String templateCode, String clientUserId) {
        dispatch(appId, templateCode, clientUserId, false);
    }

    /**
     * applied chooses between updating and stopping.
     */
    private void dispatch(final String appId, final String templateCode, final String clientUserId, final boolean applied) {
        // The observer's callback returns once the work is queued, and the work runs later on
        // TaskExecutor.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // Looked up at run time, so an app without a manager by then is skipped.
                TaskManager manager = TaskManager.instances.get(appId);
                if (manager == null) {
                    return;
                }
                if (applied) {
                    manager.onConfigUpdate(templateCode, clientUserId);
                } else {
                    manager.stop(templateCode, clientUserId);
                }
            }
        });
    }
}
