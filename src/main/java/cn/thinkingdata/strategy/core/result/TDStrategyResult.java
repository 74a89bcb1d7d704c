/*
 * Plain holder of what a listener gets for a fired task.
 */
package cn.thinkingdata.strategy.core.result;

import org.json.JSONObject;

/**
 * A fired task as the listener gets it.
 */
public class TDStrategyResult {
    /**
     * The app's key, the task id, its channel message type and its push id.
     */
    public String appId;
    public String taskId;
    public String channelMsgType;
    public String pushId;
    /** The task's content (its "content" object). */
    public JSONObject content;
    /** The client values that the task's audience read, by name. */
    public JSONObject userParams;
    /** Properties for tracking the push: task, push and experiment ids. */
    public JSONObject opsProperties;
}
