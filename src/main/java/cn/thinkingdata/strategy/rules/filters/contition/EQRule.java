/*
 * Equality condition for one filter column: it holds when the column value matches any ftv entry
 * under the column's type. Both sides are parsed again for every comparison. isEqual lets a parse
 * exception leave it; the class comment records the outcome.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Priority;
import cn.thinkingdata.strategy.rules.annotation.RuleDef;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.math.BigDecimal;

import org.json.JSONObject;

/**
 * The column's value equals one of the ftv values, compared by columnType: integer and bigint as
 * whole numbers, double as a double, decimal by value (so 1.50 equals 1.5), timestamp as the time
 * it names, anything else (varchar) as text. An operand that does not parse as the type makes
 * isCondition false.
 */
@RuleDef(name = "C00", description = "等于")
public class EQRule extends PropertiesRule {

    public EQRule(JSONObject json) {
        super(json);
    }

    @Override
    public boolean executeWhen(Object value, RuleContext ctx) {
        // Any match is enough: the first equal item returns true, and an empty ftv gives false.
        for (Object item : ftv) {
            if (isEqual(value, item)) {
                return true;
            }
        }
        return false;
    }

    private boolean isEqual(Object value, Object item) {
        // Example: integer "7" against ftv "07" parses both to 7 and matches, while the text
        // branch compares "7" with "07" and does not.
        switch (columnType) {
            case "integer":
            case "bigint":
                return Long.parseLong(value.toString()) == Long.parseLong(item.toString());
            case "double":
                // Exact double equality: "0.1" and "0.10" parse to the same double and match.
                return Double.parseDouble(value.toString()) == Double.parseDouble(item.toString());
            case "decimal":
                // compareTo rather than equals, because BigDecimal.equals also compares scale.
                return new BigDecimal(value.toString()).compareTo(new BigDecimal(item.toString())) == 0;
            case "timestamp":
                return RuleUtils.parseTime(value, null) == RuleUtils.parseTime(item, null);
            default:
                // A null value or item throws here, as it does in the parsing branches.
                return value.toString().equals(item.toString());
        }
    }

    /**
     * No action: the rule only filters.
     */
    @Priority
    public void then(RuleContext ctx) {
    }

    /**
     * The method called to evaluate the rule; it hands over to the inherited isCondition.
     */
    @Condition
    public boolean when(RuleContext ctx) {
        return isCondition(ctx);
    }
}
