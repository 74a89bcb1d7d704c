/*
 * Turns rule JSON into rule objects, chosen by the calcuSymbol string. Filter entries come back as
 * unwrapped PropertiesRule subclasses, which CompositeRule.addRule proxies, while the event-count
 * entry is wrapped here and returned as a Rule. An unknown symbol gives null, which callers have
 * to test for.
 */
package cn.thinkingdata.strategy.rules.filters.factory;

import cn.thinkingdata.strategy.core.trigger.BaseTrigger;
import cn.thinkingdata.strategy.rules.api.Rule;
import cn.thinkingdata.strategy.rules.core.RuleProxyHandler;
import cn.thinkingdata.strategy.rules.filters.analytic.EventCountRule;
import cn.thinkingdata.strategy.rules.filters.contition.ARRAY_ITEM_POSRule;
import cn.thinkingdata.strategy.rules.filters.contition.ARRAY_NULLRule;
import cn.thinkingdata.strategy.rules.filters.contition.EQRule;
import cn.thinkingdata.strategy.rules.filters.contition.NULLRule;
import cn.thinkingdata.strategy.rules.filters.contition.PropertiesRule;
import cn.thinkingdata.strategy.rules.filters.contition.RELATIVE_EVENT_TIMERule;

import org.json.JSONObject;

/**
 * Builds rules from their JSON by "calcuSymbol".
 */
public final class RuleFactory {

    /**
     * The condition rule of a filter ({"calcuSymbol", "columnName", "columnType", "ftv"}): C00
     * equal, C05 no value, C14 relative to the event time, C17 array element at a position, C18
     * array without value. Any other symbol gives null.
     */
    public static PropertiesRule createFilterRule(JSONObject filter, double zoneOffset) {
        // optString gives "" for a missing key, which reaches default and returns null instead of
        // throwing.
        switch (filter.optString("calcuSymbol")) {
            case "C00":
                return new EQRule(filter);
            case "C05":
                return new NULLRule(filter);
            case "C14":
                return new RELATIVE_EVENT_TIMERule(filter);
            case "C17":
                // Only this rule takes zoneOffset; the other filters do not receive it.
                return new ARRAY_ITEM_POSRule(filter, zoneOffset);
            case "C18":
                return new ARRAY_NULLRule(filter);
            default:
                return null;
        }
    }

    /**
     * The rule of a trigger's event entry that asks for one with "calcuSymbol" A200: the event
     * count, read from the same entry as {"eventName", "key" (the name its events are stored
     * under), "num" (the count that makes it hold)}. Null for an entry without it.
     */
    public static Rule createAnalyticsRule(JSONObject event, BaseTrigger trigger) {
        // A missing calcuSymbol reads as "" and returns null.
        if (!"A200".equals(event.optString("calcuSymbol"))) {
            return null;
        }
        // Wrapped here through RuleProxyHandler so the caller gets a Rule; the trigger goes to the
        // rule itself.
        return RuleProxyHandler.asRule(new EventCountRule(event, trigger));
    }
}
