/*
 * Plain mutable row holder; rawData keeps the task JSON unparsed as text.
 */
package cn.thinkingdata.strategy.storage.db;

/**
 * One row of t_task: a task of an app and client user, its JSON text and its version.
 */
public final class TaskRecord {
    public String appID;
    public String clientUDID;
    public String taskID;
    public String rawData;
    public long version;
}
