/*
 * Enforces per-channel touch limits for a task by counting rows in the t_channel_trigger table.
 * parseRules runs from the FrequencyLimit constructor and turns the "channelTouchLimitsRuleDef"
 * JSON array into period and maximum pairs anchored to the task's period range. The base class's
 * isLimitReached calls countTriggers for each active period, and recordTrigger adds one
 * timestamped row per touch. Rows are keyed by the task's app key, push ID and channel ID.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.PeriodConfig;
import cn.thinkingdata.strategy.core.period.PeriodFactory;
import cn.thinkingdata.strategy.core.period.PeriodParams;
import cn.thinkingdata.strategy.core.period.TouchPeriod;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.storage.db.ChannelTriggerRecord;
import cn.thinkingdata.strategy.storage.db.StrategyDatabase;
import cn.thinkingdata.strategy.utils.Clock;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.StrategyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示策略的渠道触达限制
 */
public final class ChannelTouchLimit extends FrequencyLimit {
    /**
     * Created on first use from task.appKey, task.getPushId() and task.channelId, then reused so
     * that inserts and counts select the same rows.
     */
    public ChannelTriggerRecord channelRecord;

    @Override
    public final void recordTrigger() {
        StrategyDatabase instance = StrategyDatabase.getInstance();
        if (this.channelRecord == null) {
            this.channelRecord = new ChannelTriggerRecord(this.task.appKey, this.task.getPushId(), this.task.channelId);
        }
        ChannelTriggerRecord channelTriggerRecord = this.channelRecord;

        long rowId = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("app_id", channelTriggerRecord.appId);
            contentValues.put("push_id", channelTriggerRecord.pushId);
            contentValues.put("channel_id", channelTriggerRecord.channelId);
            contentValues.put("trigger_time", Clock.now());
            // insert returns -1 on failure, so the modify time is updated only when a row was
            // written. Exceptions are printed, not thrown.
            rowId = instance.getWritableDatabase().insert("t_channel_trigger", null, contentValues);
            if (rowId > 0) {
                StrategyDatabase.recordModifyTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final int countTriggers(long startTime, long endTime) {
        if (this.channelRecord == null) {
            this.channelRecord = new ChannelTriggerRecord(this.task.appKey, this.task.getPushId(), this.task.channelId);
        }
        ChannelTriggerRecord channelTriggerRecord = this.channelRecord;

        StrategyLog.info("Touch Limit PushID: " + channelTriggerRecord.pushId + " Start : " + RuleUtils.formatTime(startTime) + " End : " + RuleUtils.formatTime(endTime));

        StrategyDatabase instance = StrategyDatabase.getInstance();
        Cursor cursor = null;
        int i = -1;
        // Returns -1 when the database is stale or the query fails. isLimitReached treats -1 as a
        // reason to skip the rule, not as zero touches.
        if (!instance.isStale()) {
            try {
                // Both bounds are inclusive, so a trigger at exactly endTime is counted.
                cursor = instance.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM t_channel_trigger WHERE app_id=? AND push_id=? " +
                        " AND channel_id=? " +
                        " AND trigger_time>=? " +
                        " AND trigger_time<=?", new String[]{channelTriggerRecord.appId, channelTriggerRecord.pushId, channelTriggerRecord.channelId, startTime + "", endTime + ""});
                cursor.moveToFirst();
                i = cursor.getInt(0);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return i;
    }

    public ChannelTouchLimit(Task task, JSONObject config) {
        super(task, config);
    }

    @Override
    public final void parseRules(JSONObject config) {
        // Runs during the base constructor, after task and rules have been assigned.
        this.enabled = config.optBoolean("enableChannelTouchLimits");
        if (!this.enabled) {
            return;
        }
        String ruleDef = config.optString("channelTouchLimitsRuleDef");
        JSONArray ruleArray = null;

        try {
            // A malformed definition is printed and leaves enabled true with no rules, so
            // isLimitReached then returns false.
            ruleArray = new JSONArray(ruleDef);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (ruleArray == null) {
            return;
        }


        // All rules share one PeriodParams copied from the task period's range. If task.period is
        // null, the exception escapes to the base constructor, which swallows it.
        Pair<Long, Long> range = task.period.getRange();
        PeriodParams params = new PeriodParams();
        params.startTime = range.first;
        params.endTime = range.second;

        for (int i = 0; i < ruleArray.length(); i++) {
            JSONObject ruleConfig = ruleArray.optJSONObject(i);
            if (ruleConfig != null) {
                // maxTimes is kept even when it is 0 or missing. Because isLimitReached adds one
                // to the count, such a rule reports the limit reached whenever its period is
                // active and the count succeeds.
                int maxTimes = ruleConfig.optInt("maxTimes");
                PeriodConfig periodConfig = new PeriodConfig();
                periodConfig.cycleNumber = ruleConfig.optInt("timeCycleNumber");
                periodConfig.cycleUnit = PeriodFactory.parsePeriodType(ruleConfig.optString("timeCycleUnit"));

                this.rules.add(new Pair<>(new TouchPeriod(params, periodConfig), maxTimes));
            }
        }
    }
}
