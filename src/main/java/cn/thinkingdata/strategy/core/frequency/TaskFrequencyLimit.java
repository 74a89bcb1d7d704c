/*
 * Enforces a task's own frequency limit per client user by counting rows in the t_task_trigger
 * table. parseRules reads a JSON string under "frequencyLimits", takes the first entry of its rule
 * list, and builds one period by ruleType, anchored to the task period's range. The base class's
 * isLimitReached asks countTriggers how many triggers fall inside that period, and recordTrigger
 * writes one row stamped with the current time. Both methods build the same triggerRecord lazily,
 * so writes and counts share one key.
 */
package cn.thinkingdata.strategy.core.frequency;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.ClientStartPeriod;
import cn.thinkingdata.strategy.core.period.BasePeriod;
import cn.thinkingdata.strategy.core.period.LongCyclePeriod;
import cn.thinkingdata.strategy.core.period.PeriodConfig;
import cn.thinkingdata.strategy.core.period.PeriodFactory;
import cn.thinkingdata.strategy.core.period.PeriodParams;
import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.period.WeekPeriod;
import cn.thinkingdata.strategy.core.period.CyclePeriod;
import cn.thinkingdata.strategy.core.period.DayPeriod;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.storage.db.StrategyDatabase;
import cn.thinkingdata.strategy.storage.db.TaskTriggerRecord;
import cn.thinkingdata.strategy.utils.Clock;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.StrategyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 表示策略本身的频次限制
 */
public final class TaskFrequencyLimit extends FrequencyLimit {
    /**
     * Built lazily from task.appKey, clientUid and task.taskId. These three columns select this
     * task's rows in t_task_trigger.
     */
    public TaskTriggerRecord triggerRecord;

    @Override
    public final void recordTrigger() {
        StrategyDatabase instance = StrategyDatabase.getInstance();
        if (this.triggerRecord == null) {
            this.triggerRecord = new TaskTriggerRecord();
            TaskTriggerRecord triggerRecord = this.triggerRecord;
            triggerRecord.appId = this.task.appKey;
            triggerRecord.clientUid = this.clientUid;
            triggerRecord.taskId = task.taskId;
        }
        TaskTriggerRecord triggerRecord2 = this.triggerRecord;

        long rowId = 0;
        try {
            ContentValues contentValues = new ContentValues();
            contentValues.put("app_id", triggerRecord2.appId);
            contentValues.put("client_uid", triggerRecord2.clientUid);
            contentValues.put("task_id", triggerRecord2.taskId);
            contentValues.put("trigger_time", Clock.now());
            rowId = instance.getWritableDatabase().insert("t_task_trigger", null, contentValues);
            // insert returns -1 on failure, so the modify time is recorded only when a row was written.
            // Failures are printed, not thrown.
            if (rowId > 0) {
                StrategyDatabase.recordModifyTime();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public final int countTriggers(long startTime, long endTime) {
        if (this.triggerRecord == null) {
            this.triggerRecord = new TaskTriggerRecord();
            TaskTriggerRecord triggerRecord = this.triggerRecord;
            triggerRecord.appId = task.appKey;
            triggerRecord.clientUid = clientUid;
            triggerRecord.taskId = task.taskId;
        }
        TaskTriggerRecord triggerRecord2 = this.triggerRecord;

        StrategyLog.info("Frequency Limit UserID: " + triggerRecord2.clientUid + " Start : " + RuleUtils.formatTime(startTime) + " End : " + RuleUtils.formatTime(endTime));

        StrategyDatabase instance = StrategyDatabase.getInstance();
        Cursor cursor = null;
        // Stays -1 when the database is stale or the query throws, and the base class then skips
        // the rule. Otherwise the result is the number of rows for this app, user and task with
        // trigger_time between startTime and endTime, both bounds inclusive.
        int i = -1;
        if (!instance.isStale()) {
            try {
                cursor = instance.getReadableDatabase().rawQuery("SELECT COUNT(*) FROM t_task_trigger WHERE app_id=? AND client_uid=? " +
                        " AND task_id=? " +
                        " AND trigger_time>=? " +
                        " AND trigger_time<=?", new String[]{triggerRecord2.appId, triggerRecord2.clientUid, triggerRecord2.taskId, startTime + "", endTime + ""});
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

    @Override
    public final void parseRules(JSONObject config) throws JSONException {
        Period rulePeriod;
        String frequencyLimits = config.optString("frequencyLimits");
        // An empty or malformed "frequencyLimits" string makes this throw JSONException. The base
        // constructor swallows it, and enabled stays false.
        JSONObject limitsConfig = new JSONObject(frequencyLimits);
        this.enabled = limitsConfig.optBoolean("enableFrequencyLimits");
        if (!this.enabled) {
            return;
        }
        JSONArray ruleList = limitsConfig.optJSONArray("ruleList");
        if (ruleList != null && ruleList.length() > 0) {
            // Only the first rule is read, and later entries in ruleList are ignored. A non-object
            // first entry leaves rules empty while enabled stays true.
            JSONObject ruleConfig = ruleList.optJSONObject(0);
            if (ruleConfig == null) {
                return;
            }
            int maxTimes = ruleConfig.optInt("maxTimes");
            rulePeriod = null;
            try {
                String ruleType = ruleConfig.optString("ruleType");
                // Without a task period no rule period is built, so nothing is added and
                // isLimitReached returns false.
                DayPeriod taskPeriod = task.period;
                if (taskPeriod != null) {
                    Pair<Long, Long> range = taskPeriod.getRange();
                    // Every rule type anchors its period to the same start and end taken from the
                    // task period's range.
                    PeriodParams paramsPeriodWindow = new PeriodParams();
                    paramsPeriodWindow.startTime = range.first;
                    paramsPeriodWindow.endTime = range.second;

                    // An unknown ruleType leaves rulePeriod null.
                    switch (ruleType) {
                        case "TASK":
                            rulePeriod = new DayPeriod(paramsPeriodWindow);
                            break;
                        case "TIME_CYCLE":
                            PeriodConfig periodConfig = new PeriodConfig();
                            // A missing timeCycleNumber reads as 0.
                            periodConfig.cycleNumber = ruleConfig.optInt("timeCycleNumber");
                            periodConfig.cycleUnit = PeriodFactory.parsePeriodType(ruleConfig.optString("timeCycleUnit"));
                            CyclePeriod cyclePeriod = new CyclePeriod(paramsPeriodWindow, periodConfig);
                            rulePeriod = cyclePeriod;
                            break;
                        case "CLIENT_START":
                            ClientStartPeriod clientStartPeriod = new ClientStartPeriod(paramsPeriodWindow);
                            rulePeriod = clientStartPeriod;
                            break;
                        case "TIME_CYCLE_ROLL":
                            PeriodConfig rollConfig = new PeriodConfig();
                            rollConfig.cycleNumber = ruleConfig.optInt("timeCycleNumber");
                            rollConfig.cycleUnit = PeriodFactory.parsePeriodType(ruleConfig.optString("timeCycleUnit"));

                            // startDay and the start time are taken from timeCycleDef only when it
                            // is present. Otherwise rollConfig keeps its defaults for them.
                            JSONObject timeCycleDef = ruleConfig.optJSONObject("timeCycleDef");
                            if (timeCycleDef != null) {
                                rollConfig.startDay = timeCycleDef.optInt("startDay");
                                RuleUtils.parsePeriod(timeCycleDef.optString("startTime"), rollConfig);
                            }
                            // cycleUnit picks the period class. Any other unit leaves rulePeriod
                            // null, so no rule is added.
                            if (rollConfig.cycleUnit == 1) {
                                BasePeriod basePeriod = new BasePeriod(paramsPeriodWindow, rollConfig);
                                rulePeriod = basePeriod;
                            } else if (rollConfig.cycleUnit == 2) {
                                WeekPeriod weekPeriod = new WeekPeriod(paramsPeriodWindow, rollConfig);
                                rulePeriod = weekPeriod;
                            } else if (rollConfig.cycleUnit == 3) {
                                LongCyclePeriod longCyclePeriod = new LongCyclePeriod(paramsPeriodWindow, rollConfig);
                                rulePeriod = longCyclePeriod;
                            }
                            break;
                        default:
                            break;
                    }
                }
            } catch (Exception e) {
                // A failure while building the period is printed. rulePeriod then stays null, so
                // no rule is added.
                e.printStackTrace();
            }

            // A maxTimes of 0 or below, including a missing value, adds no rule, so this limit is
            // never reported as reached.
            if (rulePeriod != null && maxTimes > 0) {
                this.rules.add(new Pair<>(rulePeriod, maxTimes));
            }
        }
    }

    /**
     * parseRules runs inside the super constructor, before this class's own field initialisers.
     * triggerRecord has no initialiser and is built later, on demand.
     */
    public TaskFrequencyLimit(Task task, JSONObject config) {
        super(task, config);
    }
}
