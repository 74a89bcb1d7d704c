/*
 * Reads a task's experiment assignment from JSON and tells whether it applies to a given trigger
 * entity's client user. A task without an "experiment" object becomes an open experiment: enabled,
 * push on, type 1, no end. Otherwise each flag is read with optBoolean, so a missing flag reads
 * false, except pushEnabled, which reads true. The start and end dates are read through
 * RuleUtils.parseTime with the task's zone offset.
 */
package cn.thinkingdata.strategy.core.exp;

import android.text.TextUtils;

import cn.thinkingdata.strategy.core.trigger.entity.TriggerEntity;
import cn.thinkingdata.strategy.utils.RuleUtils;

import org.json.JSONObject;

/**
 * The experiment that a task runs under, from the task's "experiment" object (an open one when the
 * task has none). The server assigns the client user to it: whether the user is excluded, sampled
 * out or in a group that gets no push, for the client user id in "clientUid". Dates are read in the
 * task's time zone offset.
 */
public final class Experiment {
    public String experimentId;
    public boolean enabled;
    public boolean excluded;
    public boolean ended;
    public boolean sampledOut;
    public boolean pushEnabled;
    public int type;
    public long startTime;
    public long endTime;
    public String clientUid;

    public Experiment(JSONObject json, double zoneOffset) {
        JSONObject exp = json.optJSONObject("experiment");
        if (exp == null) {
            // A task outside any experiment runs as an open one: for everyone, at any time.
            enabled = true;
            pushEnabled = true;
            type = 1;
            // startTime stays 0 and experimentId and clientUid stay null.
            endTime = Long.MAX_VALUE;
            return;
        }
        experimentId = exp.optString("experimentId");
        enabled = exp.optBoolean("enabled");
        excluded = exp.optBoolean("excluded");
        ended = exp.optBoolean("ended");
        sampledOut = exp.optBoolean("sampledOut");
        // A missing "pushEnabled" counts as push on.
        pushEnabled = exp.optBoolean("pushEnabled", true);
        type = exp.optInt("type");
        // optString gives "" for a missing key, which matches below treats as "any user".
        clientUid = exp.optString("clientUid");
        startTime = RuleUtils.parseTime(exp.optString("startDate"), zoneOffset);
        endTime = RuleUtils.parseTime(exp.optString("endDate"), zoneOffset);
    }

    /**
     * The assignment holds for the entity's client user, or for anyone when it names none.
     */
    public boolean matches(TriggerEntity entity) {
        // For example, clientUid "u1" matches only an entity with clientUid "u1", while an empty
        // clientUid matches every entity.
        return TextUtils.isEmpty(clientUid) || TextUtils.equals(clientUid, entity.clientUid);
    }
}
