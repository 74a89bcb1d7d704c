/*
 * Plain trigger with no extra parsing: getPeriod returns the window built from the definition
 * unchanged, and evaluate fires exactly when rootRules match.
 */
package cn.thinkingdata.strategy.core.trigger;

import cn.thinkingdata.strategy.core.period.Period;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import org.json.JSONObject;

public final class DefaultTrigger extends BaseTrigger {

    public DefaultTrigger(Task task, JSONObject triggerDef, int triggerId) {
        super(task, triggerDef, triggerId);
    }

    @Override
    public final Period getPeriod() {
        return period;
    }

    @Override
    public final boolean evaluate(RuleContext context) {
        return evaluateRules(context);
    }

}
