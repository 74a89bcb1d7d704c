/*
 * Mutable three-string key: app, client user and task.
 */
package cn.thinkingdata.strategy.storage.db;

/**
 * Selects a task's rows in t_task_trigger.
 */
public final class TaskTriggerRecord {
    public String appId;
    public String clientUid;
    public String taskId;
}
