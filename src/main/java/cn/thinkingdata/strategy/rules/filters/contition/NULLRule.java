/*
 * Passes exactly when the context holds no value for the column. when bypasses isCondition, so a
 * missing preset '#' column counts like any other, and executeWhen stays unused.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Priority;
import cn.thinkingdata.strategy.rules.annotation.RuleDef;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.StrategyLog;

import org.json.JSONObject;

@RuleDef(name = "C05", description = "无值")
public class NULLRule extends PropertiesRule {

    public NULLRule(JSONObject json) {
        super(json);
    }

    /**
     * Not reached from when, which decides on null alone.
     */
    @Override
    public boolean executeWhen(Object value, RuleContext ctx) {
        return false;
    }

    @Priority
    public void then(RuleContext ctx) {
    }

    @Condition
    public boolean when(RuleContext ctx) {
        try {
            Object value = ctx.getValue(columnName);
            boolean result = value == null;
            StrategyLog.info("CalcuSymbol：" + symbol + " ColumnName：" +columnName + " Value：" + value + " Ftv:" +  ftv.toString() + " Result：" + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }
}
