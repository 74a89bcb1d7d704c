/*
 * Rebuilds a TaskManager's tasks, both stored rows and memory, from the config held for the
 * "td_strategy" template, using the client user id that ClientUserManager gives for the app's
 * current account and device. It does nothing until the manager is ready, and any failure is
 * printed and leaves the tasks as they were.
 */
package cn.thinkingdata.strategy.core.task;

import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.utils.Clock;

import java.util.concurrent.TimeUnit;

/**
 * Run by StrategyDatabase.isStale after it dropped a changed database file: rebuilds the manager's
 * tasks (rows and memory) from the config that remote config holds, for the current client user.
 * A stopped manager stays stopped until its next config.
 */
public final class TaskRefreshRunnable implements Runnable {
    private final TaskManager taskManager;

    public TaskRefreshRunnable(TaskManager taskManager) {
        this.taskManager = taskManager;
    }

    @Override
    public void run() {
        // A manager that is not ready, including a stopped one, is left alone.
        if (!taskManager.ready) {
            return;
        }
        try {
            String appId = taskManager.appId;
            // Waits at most 3 s for the client user id. A timeout throws into the catch below, and
            // no refresh happens.
            String clientUserId = ClientUserManager.getInstance(TDStrategy.mContext).getClientUserId(appId, Clock.getAccountId(appId), Clock.getDeviceId(appId)).get(3L, TimeUnit.SECONDS);
            // The template code is fixed, so only that template's config is rebuilt.
            taskManager.onConfigUpdate("td_strategy", clientUserId);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
