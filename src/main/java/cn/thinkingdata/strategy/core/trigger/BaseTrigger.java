/*
 * Shared base for triggers. The constructor builds the counting window from the definition and
 * parses its "events" array into rootRules, adding one rule group for each event that has an
 * analytics rule. containsEvent tells callers which event names the trigger listens to.
 * evaluateRules runs rootRules against a context and logs before and after. getPeriodWindow asks
 * the subclass for its window and remembers it in lastPeriod, while subclasses supply getPeriod
 * and evaluate and may override loadEvents to read more of the definition.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.period.PeriodFactory;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.trigger.entity.RelationProperty;
import cn.thinkingdata.strategy.rules.api.Rule;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.filters.contition.EQRule;
import cn.thinkingdata.strategy.rules.filters.factory.RuleFactory;
import cn.thinkingdata.strategy.rules.support.composite.ActivationRuleGroup;
import cn.thinkingdata.strategy.rules.support.composite.CompositeRule;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.StrategyLog;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseTrigger implements Trigger {

    /**
     * Filled by loadEvents in the definition's order; an event without "eventName" adds an empty
     * string, since optString returns "" for a missing key.
     */
    public final ArrayList<String> eventNames = new ArrayList<>();
    public final ArrayList<String> blackListNames = new ArrayList<>();
    public ArrayList<RelationProperty> relationProps = new ArrayList<>();

    public final Task task;
    public String clientUid;
    public int triggerId;
    public ActivationRuleGroup rootRules;
    public Period period;
    /** The window that getPeriodWindow last handed out; EventCountRule adds one to its count while it is active. */
    public Period lastPeriod;

    /**
     * Called from the constructor, so task and rootRules must already be set. An event's name is
     * recorded even when RuleFactory returns no rule for it; containsEvent then still reports that
     * name, but rootRules gains nothing for it.
     */
    public void loadEvents(JSONObject trigger) throws JSONException {
        JSONArray events = trigger.optJSONArray("events");
        if (events != null) {
            for (int i = 0; i < events.length(); i++) {
                JSONObject event = events.optJSONObject(i);
                if (event == null) {
                    continue;
                }
                String eventName = event.optString("eventName");
                eventNames.add(eventName);
                Rule eventRule = RuleFactory.createAnalyticsRule(event, this);
                if (eventRule != null) {
                    // Matches the event name first, then the optional filters, then the event rule itself
                    CompositeRule unitGroup = new UnitRuleGroup();
                    CompositeRule filterGroup = RuleUtils.buildRuleGroup(event.optInt("relation"), event.optJSONArray("filts"), task.timeZoneOffset);
                    // Builds the JSON an equality filter is read from, so the name check is an
                    // EQRule on "#event_name" whose single value is eventName.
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
                    unitGroup.addRule(eventRule);
                    rootRules.addRule(unitGroup);
                }
            }
        }
    }

    public BaseTrigger(Task task, JSONObject triggerDef, int triggerId) {
        this.task = task;
        this.clientUid = task.clientUid;
        this.triggerId = triggerId;
        // rootRules and the task fields must be assigned before loadEvents, which adds groups to
        // rootRules and reads task.timeZoneOffset.
        rootRules = new ActivationRuleGroup();
        period = PeriodFactory.createPeriod(triggerDef, task.timeZoneOffset);
        try {
            // A subclass override of loadEvents runs here, before that subclass's own field
            // initializers. A parsing failure is printed and swallowed, so the trigger keeps the
            // events loaded before the failing one.
            loadEvents(triggerDef);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** The trigger's current counting window, kept as lastPeriod. */
    public Period getPeriodWindow() {
        lastPeriod = getPeriod();
        return lastPeriod;
    }

    @Override
    public boolean containsEvent(String eventName) {
        return eventNames.contains(eventName);
    }

    /**
     * Final, so every subclass evaluates rootRules the same way; BlackListTrigger falls back to it
     * for events that are not on its blacklist.
     */
    public final boolean evaluateRules(RuleContext context) {
        StrategyLog.info("TriggerID：" + triggerId + "------start trigger rules------");
        boolean result = rootRules.evaluate(context);
        StrategyLog.info("TriggerID：" + triggerId + "------end trigger rules------result is " + result);
        return result;
    }
}
