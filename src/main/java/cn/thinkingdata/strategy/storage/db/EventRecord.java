/*
 * Plain mutable row holder with public fields, filled field by field; id is a long, triggerID and
 * score are ints.
 */
package cn.thinkingdata.strategy.storage.db;

/**
 * One row of t_event: an event stored for a task's trigger. key is the event's key (a
 * blacklisted event's name), score its count (column num), event its relation properties as
 * JSON text.
 */
public final class EventRecord {
    public long id;
    public String appID;
    public String clientUDID;
    public String taskID;
    public int triggerID;
    public String key;
    /**
     * The stored count read from column num.
     */
    public int score;
    public String event;
}
