/*
 * Builds what a fired task hands its listener: the task's ids, a copy of its content, the client
 * values that its audience rules read, and tracking properties.
 */
package cn.thinkingdata.strategy.core.result;

import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.JsonDeepCopy;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * What a fired task delivers: its "content" object, with the ids that tell the push apart.
 */
public final class ResultAction {
    public final Task task;
    public final JSONObject content;

    public ResultAction(Task task, JSONObject json) {
        this.task = task;
        JSONObject content = json.optJSONObject("content");
        // A missing "content" becomes an empty object, so the content is never null.
        this.content = content != null ? content : new JSONObject();
    }

    /**
     * userParams holds the client values that the audience read (the names it marked visited)
     * and found. Null when the result cannot be built.
     */
    public TDStrategyResult buildResult(RuleContext context) {
        try {
            TDStrategyResult result = new TDStrategyResult();
            result.appId = task.appKey;
            result.taskId = task.taskId;
            result.channelMsgType = task.channelMsgType;
            result.pushId = task.triggerEntity.pushId;
            // The listener gets the object that JsonDeepCopy.copyObject returns, not the content
            // object held here.
            result.content = JsonDeepCopy.copyObject(content);
            result.userParams = new JSONObject();
            // Only the names that the rule context marked visited are read, so values the audience
            // never touched are left out.
            for (String name : context.visited) {
                Object value = context.getValue(name);
                // Names without a value are left out.
                if (value != null) {
                    result.userParams.put(name, value);
                }
            }
            result.opsProperties = new JSONObject();
            result.opsProperties.put("#ops_task_id", task.taskId);
            result.opsProperties.put("#ops_push_id", result.pushId);
            result.opsProperties.put("#ops_task_version", task.currentVersion);
            // org.json drops a key whose value is null. For a task outside any experiment,
            // experimentId is null, so "#ops_exp_id" is absent, and a null pushId likewise leaves
            // out "#ops_push_id".
            result.opsProperties.put("#ops_exp_id", task.experiment.experimentId);
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return null;
        }
    }
}
