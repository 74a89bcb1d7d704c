/*
 * Decides whether an event has happened a target number of times within the trigger's current
 * period, using a local event store as the counter. when reads the relation properties from the
 * context and queries stored records for the same app, client, task and trigger inside the period
 * range. It then counts the records with the same key whose relation properties match. Reaching
 * the target deletes the counted records and passes. Falling short stores the current event and
 * fails, so each miss adds one record toward the next check.
 */
package cn.thinkingdata.strategy.rules.filters.analytic;

import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.core.trigger.entity.RelationProperty;
import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Priority;
import cn.thinkingdata.strategy.rules.annotation.RuleDef;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.filters.contition.EQRule;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.storage.db.EventRecord;
import cn.thinkingdata.strategy.storage.db.StrategyDatabase;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.StrategyLog;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//事件次数
@RuleDef(name = "A200", description = "总次数")
public class EventCountRule {

    /**
     * Supplies the period window, the last period, the task and client ids, the relation property
     * definitions and the blacklisted keys that each check reads.
     */
    private final BaseTrigger trigger;
    private String key;
    /**
     * Appears only in log lines.
     */
    private String eventName;
    /**
     * Target count. A missing num reads as 0, and then any count passes.
     */
    private int num;

    /**
     * The fields are read with opt calls, so a missing key becomes an empty string or 0 instead of
     * throwing.
     */
    public EventCountRule(JSONObject ruleJson, BaseTrigger trigger) {
        try {
            key = ruleJson.optString("key");
            num = ruleJson.optInt("num");
            eventName = ruleJson.optString("eventName");
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.trigger = trigger;
    }

    /**
     * Counts the stored records of this task and trigger inside the current period. The current
     * event is not among them; it adds one while the period is active, and it is stored only when
     * the target is missed. With num 3 the first two events are stored and the third fires.
     */
    @Condition
    public boolean when(RuleContext ctx) {
        try {
            Period periodWindow = trigger.getPeriodWindow();
            if (periodWindow == null) {
                return false;
            }

            // If a relation value can't be converted to its declared type, the check fails before
            // anything is queried or stored.
            Pair<Boolean, JSONObject> relationPropertiesPair = getRelationProperties(ctx);
            if (!relationPropertiesPair.first) {
                return false;
            }
            Pair<Long, Long> range = periodWindow.getRange();
            EventRecord filter = new EventRecord();
            filter.appID = trigger.task.appKey;
            filter.clientUDID = trigger.clientUid;
            filter.taskID = trigger.task.taskId;
            filter.triggerID = trigger.triggerId;

            StrategyLog.info("EventName：" + eventName + " Start ："+ RuleUtils.formatTime(range.first) +" End ："+RuleUtils.formatTime(range.second));

            // Only records matching both the key and the relation properties are counted. Their
            // ids are kept so that a pass deletes exactly those records.
            Pair<Integer,List<String>> countAndIds = getEventCount(StrategyDatabase.getInstance().queryEvents(filter, range.first, range.second),relationPropertiesPair.second);
            int count = countAndIds.first;

            Period lastPeriodWindow = trigger.lastPeriod;
            boolean isActivePeriod = lastPeriodWindow != null && lastPeriodWindow.isActive();

            // The last period is the window handed out above; while it is active the current event
            // adds one to the count without any stored record, so with num 3 the third event fires.
            if (isActivePeriod)
                count++;

            StrategyLog.info("EventName：" + eventName + " Trigger Count：" + count + " Target Count：" + num);

            if (count >= num) {
                // Removing the counted records resets the tally for this key and these relation
                // values.
                StrategyDatabase.getInstance().deleteEventsByIds(countAndIds.second);
                return true;
            } else {
                // The miss is stored with the key, score 1 and the relation values as JSON.
                // getEventCount and isRelationEq compare later events against these fields.
                filter.key = key;
                filter.score = 1;
                filter.event = relationPropertiesPair.second.toString();
                StrategyDatabase.getInstance().insertEvent(filter);
                return false;
            }
        } catch (Exception e) {
            // Any failure, including a database error, counts as not met, and nothing more is
            // written.
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Walks the records in the order the query returns them. A record that doesn't match but has a
     * blacklisted key ends the walk, so matches after it are neither counted nor deleted. Example:
     * records keyed [k, k, blocked, k] with key k give a count of 2 and two ids.
     */
    private Pair<Integer,List<String>> getEventCount(List<EventRecord> records, JSONObject relationProperties) {
        int count = 0;
        List<String> ids = new ArrayList<>();
        for (EventRecord record : records) {
            if (TextUtils.equals(record.key, key) &&  isRelationEq(relationProperties, record.event)) {
                count++;
                ids.add(record.id + "");
            } else if (trigger.blackListNames.contains(record.key)) {
                break;
            }
        }

        return new Pair<>(count,ids);
    }

    /**
     * Copies each declared relation property from the context into a JSON object. integer, bigint
     * and double values are parsed from their string form, while varchar, timestamp and decimal
     * values are cast. Absent values are skipped. A failed parse or cast returns false with no
     * object; otherwise the result is true with the object, which may be empty.
     */
    private Pair<Boolean, JSONObject> getRelationProperties(RuleContext ctx) {
        JSONObject relationProps = new JSONObject();
        for (RelationProperty p : trigger.relationProps) {
            Object value = ctx.getValue(p.name);
            if (value == null)
                continue;
            try {
                switch (p.type){
                    case "integer":
                        int iValue = Integer.parseInt(value.toString());
                        relationProps.put(p.name, iValue);
                        break;
                    case "varchar":
                        relationProps.put(p.name, (String)value);
                        break;
                    case "timestamp":
                        relationProps.put(p.name, (String)value);
                        break;
                    case "bigint":
                        long lValue = Long.parseLong(value.toString());
                        relationProps.put(p.name, lValue);
                        break;
                    case "double":
                        double dValue = Double.parseDouble(value.toString());
                        relationProps.put(p.name, dValue);
                        break;
                    case "decimal":
                        relationProps.put(p.name, (BigDecimal)value);
                        break;
                    default:
                        relationProps.put(p.name, value);
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
                return new Pair<>(false, null);
            }
        }

        return new Pair<>(true, relationProps);
    }

    /**
     * Compares the current relation values with one stored record. Without declared relation
     * properties, every record matches. Otherwise the stored JSON must have as many entries as the
     * current values, and each current value becomes an EQRule whose ftv holds the stored value;
     * all of these rules are evaluated through one UnitRuleGroup. Example: current {level: 5}
     * against stored {"level": 5} builds one rule with ftv [5]. Stored text that is not valid JSON
     * yields false.
     */
    private boolean isRelationEq(JSONObject relationProperties, String storedJson) {
        if (trigger.relationProps.size() == 0) {
            return true;
        }
        if (TextUtils.isEmpty(storedJson) && relationProperties.length() == 0) {
            return true;
        }
        try {
            JSONObject storedProperties = new JSONObject(storedJson);
            if (relationProperties.length() != storedProperties.length()) {
                return false;
            }
            UnitRuleGroup ruleGroup = new UnitRuleGroup();
            RuleContext ctx = new RuleContext();
            for (RelationProperty p : trigger.relationProps) {
                JSONObject json = new JSONObject();
                String name = p.name;
                Object value = relationProperties.opt(name);
                if (value == null)
                    continue;
                json.put("calcuSymbol", "C00");
                json.put("columnName", name);
                json.put("columnType", p.type);
                JSONArray ftv = new JSONArray();
                ftv.put(storedProperties.opt(name));
                json.put("ftv", ftv);
                ruleGroup.addRule(new EQRule(json));
                ctx.setValue(name, value);
            }

            StrategyLog.info("TriggerID：" + trigger.triggerId +"------start relation properties------");
            boolean result = ruleGroup.evaluate(ctx);
            StrategyLog.info("TriggerID：" + trigger.triggerId +"------end relation properties------result is "+result);
            return result;
        } catch (JSONException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Does nothing. The insert and delete inside when are this rule's only effects.
     */
    @Priority
    public void then(RuleContext ctx) {
    }
}
