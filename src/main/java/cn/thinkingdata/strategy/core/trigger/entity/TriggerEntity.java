/*
 * Records one trigger attempt of a task: fixed ids of app, task and client user, plus fields that
 * the attempt fills in.
 */
package cn.thinkingdata.strategy.core.trigger.entity;

import java.util.Date;

/**
 * The outcome of one task's trigger attempt, as it is handed to the analytics side
 * (Clock.saveTriggerEntity, Clock.report). One per task, reset at every attempt.
 */
public final class TriggerEntity {
    public final String appKey;
    public final String taskId;
    public final String clientUid;
    public String experimentId;
    public String pushId;
    public int pushMode;
    public String eventName;
    public String ruleId;
    public String extra;
    public Date triggerTime;
    /**
     * -1 until an attempt sets a result code.
     */
    public int triggerCode = -1;
    public int errorCode;

    public TriggerEntity(String appKey, String taskId, String clientUid) {
        this.appKey = appKey;
        this.taskId = taskId;
        this.clientUid = clientUid;
    }
}
