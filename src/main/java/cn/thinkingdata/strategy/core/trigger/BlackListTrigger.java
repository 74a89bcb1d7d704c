/*
 * Trigger that also watches a blacklist of events; besides the base events it reads an optional
 * window gap, relation properties and a "blackList" array from the definition. An incoming event
 * whose name is on the blacklist never fires the trigger. When such an event passes that entry's
 * filters it is stored as an EventRecord with score 1; any other event goes through the base
 * rules. When a window gap is configured, getPeriod replaces the base window with a CyclePeriod
 * over the same time range.
 */
package cn.thinkingdata.strategy.core.trigger;

import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.CyclePeriod;
import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.period.PeriodConfig;
import cn.thinkingdata.strategy.core.period.PeriodFactory;
import cn.thinkingdata.strategy.core.period.PeriodParams;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.trigger.entity.RelationProperty;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.filters.contition.EQRule;
import cn.thinkingdata.strategy.rules.support.composite.ActivationRuleGroup;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.storage.db.EventRecord;
import cn.thinkingdata.strategy.storage.db.StrategyDatabase;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.StrategyLog;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class BlackListTrigger extends BaseTrigger {

    /**
     * Set only when the definition has a positive "windowGap" and a unit that parsePeriodType does
     * not map to 0. Otherwise it stays null, which makes getPeriod return the base window
     * unchanged.
     */
    public PeriodConfig windowGap;
    /**
     * Null when the definition has no "blackList" array; blackListNames then stays empty too, so
     * evaluate never reaches this field while it is null.
     */
    public ActivationRuleGroup blackListRules;

    @Override
    public final boolean containsEvent(String eventName) {
        // Blacklisted names count as watched, so those events are handed to evaluate and can be
        // recorded there.
        return eventNames.contains(eventName) || blackListNames.contains(eventName);
    }

    @Override
    public final void loadEvents(JSONObject trigger) throws JSONException {
        // Runs inside the base constructor, before this class's own initializers; windowGap and
        // blackListRules have no initializers, so the values set here survive.
        super.loadEvents(trigger);

        int gap =  trigger.optInt("windowGap");
        int timeUnit = PeriodFactory.parsePeriodType(trigger.optString("windowGapTimeUnit"));

        // Both conditions are needed: a gap of 0 or a unit parsed as 0 leaves windowGap null.
        if (gap > 0 && timeUnit != 0) {
            windowGap = new PeriodConfig();
            windowGap.cycleNumber = gap;
            windowGap.cycleUnit = timeUnit;
        }

        // Entries missing a column name or type are skipped.
        JSONArray relationPropArray = trigger.optJSONArray("relationProps");
        if (relationPropArray != null) {
            for (int i = 0; i < relationPropArray.length(); i++) {
                JSONObject item = relationPropArray.optJSONObject(i);
                if (item == null) {
                    continue;
                }
                String colName = item.optString("columnName");
                String colType = item.optString("columnType");
                if (TextUtils.isEmpty(colName) || TextUtils.isEmpty(colType)) {
                    continue;
                }

                RelationProperty relationProperty = new RelationProperty();
                relationProperty.name = colName;
                relationProperty.type = colType;
                relationProps.add(relationProperty);

            }
        }

        JSONArray blackList = trigger.optJSONArray("blackList");
        if (blackList != null) {
            blackListRules = new ActivationRuleGroup();
            for (int i = 0; i < blackList.length(); i++) {
                JSONObject event = blackList.optJSONObject(i);
                if (event == null) {
                    continue;
                }
                String eventName = event.optString("eventName");
                blackListNames.add(eventName);
                // Unlike a base event, a blacklist entry has no analytics rule; its group checks
                // only the event name and the optional filters.
                CompositeRule unitGroup = new UnitRuleGroup();
                CompositeRule filterGroup = RuleUtils.buildRuleGroup(event.optInt("relation"), event.optJSONArray("filts"), task.timeZoneOffset);
                JSONObject eventNameJson = new JSONObject();
                eventNameJson.put("calcuSymbol", "C00");
                eventNameJson.put("columnName", "#event_name");
                eventNameJson.put("columnType", "varchar");
                JSONArray nameValue = new JSONArray();
                nameValue.put(eventName);
                eventNameJson.put("ftv", nameValue);
                unitGroup.addRule(new EQRule(eventNameJson));
                if (filterGroup != null) {
                    unitGroup.addRule(filterGroup);
                }
                blackListRules.addRule(unitGroup);
            }
        }

    }

    public BlackListTrigger(Task task, JSONObject triggerDef, int triggerId) {
        super(task, triggerDef, triggerId);
    }

    @Override
    public final Period getPeriod() {
        Period period = this.period;
        // Without a base period there is no window at all, even when a gap is configured.
        if (period == null) {
            return null;
        }
        if (windowGap == null) {
            return period;
        }
        // A new CyclePeriod is built on every call, taking its start and end from the base
        // period's range and its cycle from windowGap.
        Pair<Long, Long> range = period.getRange();
        PeriodParams params = new PeriodParams();
        params.startTime = range.first;
        params.endTime = range.second;
        return new CyclePeriod(params,windowGap);
    }

    @Override
    public final boolean evaluate(RuleContext context) {
        Object fact = context.getValue("#event_name");
        // An event on the blacklist takes this branch even if it is also a base event, and the
        // method then returns false whatever the filters say.
        if (fact != null && blackListNames.contains(fact.toString())) {
            StrategyLog.info("BlackList Event:" + fact + "------start trigger rules------");
            boolean result = blackListRules.evaluate(context);
            StrategyLog.info("BlackList Event:" + fact + "------end trigger rules------result is " + result);
            if (result) {
                // Each match inserts one record keyed by the event name for this app, client, task
                // and trigger.
                EventRecord record = new EventRecord();
                record.appID = task.appKey;
                record.clientUDID = clientUid;
                record.taskID = task.taskId;
                record.key = fact.toString();
                record.triggerID = triggerId;
                record.score = 1;
                StrategyDatabase.getInstance().insertEvent(record);
            }
            return false;
        }
        // Events not on the blacklist are judged only by the base rules.
        return evaluateRules(context);
    }
}
