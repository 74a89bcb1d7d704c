/*
 * Passes when the context has no value for the column. when reads the value directly and reports
 * whether it is null. Because it skips isCondition, preset '#' columns get no special treatment
 * and executeWhen is never reached.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Priority;
import cn.thinkingdata.strategy.rules.annotation.RuleDef;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.StrategyLog;

import org.json.JSONObject;

@RuleDef(name = "C18", description = "无值")
public class ARRAY_NULLRule extends PropertiesRule {

    public ARRAY_NULLRule(JSONObject json) {
        super(json);
    }

    /**
     * Returns false. when does not call it.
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
