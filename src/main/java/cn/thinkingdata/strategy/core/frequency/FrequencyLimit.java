/*
 * Base for frequency limits that pair time periods with maximum trigger counts and report whether
 * one more trigger would exceed any of them. Subclasses supply rule parsing and the storage used
 * for counting and recording.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.util.Pair;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.utils.StrategyLog;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示策略的频次限制
 */
public abstract class FrequencyLimit {
    public boolean enabled;
    public String clientUid;
    /**
     * Each pair holds a period and the maximum number of triggers allowed inside its range. The
     * list is filled by parseRules.
     */
    public ArrayList<Pair<Period, Integer>> rules;
    public final Task task;

    public abstract int countTriggers(long startTime, long endTime);

    public abstract void recordTrigger();

    public abstract void parseRules(JSONObject config) throws JSONException;

    public FrequencyLimit(Task task, JSONObject config) {
        this.enabled = false;
        this.task = task;
        this.rules = new ArrayList<>();
        this.clientUid = task.clientUid;
        try {
            // Any exception here is swallowed, leaving enabled as parsing had set it and rules
            // possibly only partly filled.
            parseRules(config);
        } catch (Exception e) {
        }
    }

    /**
     * 检测策略是否超过频次限制
     */
    public final boolean isLimitReached() {
        if (!enabled) {
            return false;
        }
        boolean isLimitReached = false;
        for (Pair<Period, Integer> rule : rules) {
            Period period = rule.first;
            if (!period.isActive()) {
                continue;
            }
            Pair<Long, Long> range = period.getRange();

            int count = countTriggers(range.first, range.second);
            if (count < 0) {
                continue;
            }
            // Counts the trigger being considered. Example: with a maximum of 3 and 3 stored
            // triggers, count becomes 4, and 4 > 3 reports the limit reached.
            count++;
            StrategyLog.info("Current Count: " + count + " Target Count: " + rule.second);
            isLimitReached = count > rule.second;
            if (isLimitReached) {
                break;
            }
        }
        return isLimitReached;
    }
}
