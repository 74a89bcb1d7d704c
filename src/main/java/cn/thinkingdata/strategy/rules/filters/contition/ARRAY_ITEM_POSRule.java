/*
 * Tests one element of an array(varchar) column. Its ftv holds a position, then an inner operator
 * symbol, then that operator's operands. executeWhen picks the element and places it in a fresh
 * context under a fixed column name. It then builds a varchar filter rule through RuleFactory and
 * evaluates that rule alone in a UnitRuleGroup. Missing values and thrown errors are handled by
 * isCondition in the base class.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.annotation.Condition;
import cn.thinkingdata.strategy.rules.annotation.Priority;
import cn.thinkingdata.strategy.rules.annotation.RuleDef;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.rules.filters.factory.RuleFactory;
import cn.thinkingdata.strategy.rules.support.composite.UnitRuleGroup;
import cn.thinkingdata.strategy.utils.RuleUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@RuleDef(name = "C17", description = "元素位置")
public class ARRAY_ITEM_POSRule extends PropertiesRule {

    /**
     * Passed only to RuleFactory when the inner rule is built.
     */
    private final double zoneOffset;

    /**
     * The name under which the picked element is stored, so that the inner rule's columnName finds
     * it.
     */
    private static final String ARRAY_COLUMN_NAME = "array_column_name";

    public ARRAY_ITEM_POSRule(JSONObject json, double zoneOffset) {
        super(json);
        this.zoneOffset = zoneOffset;
    }

    @Override
    public boolean executeWhen(Object value, RuleContext ctx) {
        if (!"array(varchar)".equals(super.columnType)) {
            return false;
        }

        // Needs at least a position, a symbol and one operand. Example: ftv [2, s, x] checks the
        // second element with symbol s against x.
        if (ftv.size() < 3) {
            return false;
        }

        // A position that isn't an Integer throws here, and isCondition turns that into false.
        int pos = (int) ftv.get(0);

        ArrayList<String> items = RuleUtils.toStringList(value);
        // The list must be at least as long as the absolute position. For [a, b, c], pos 1 and -3
        // give a, 3 and -1 give c, while 4 and -4 are rejected.
        if (items.size() < Math.abs(pos)) {
            return false;
        }

        // positive positions count from 1 at the start, negative ones from the end
        String targetValue = pos >= 1 ? items.get(pos - 1) : items.get(items.size() + pos);

        RuleContext arrayValueCtx = new RuleContext();
        arrayValueCtx.setValue(ARRAY_COLUMN_NAME, targetValue);

        // Every entry from index 2 on becomes the inner rule's ftv.
        String calcuSymbol = (String) ftv.get(1);
        JSONArray filterFtv = new JSONArray();
        for (int i = 2; i < ftv.size(); i++) {
            filterFtv.put(ftv.get(i));
        }
        JSONObject arrayFilterJson = new JSONObject();
        try {
            arrayFilterJson.put("calcuSymbol", calcuSymbol);
            arrayFilterJson.put("columnName", ARRAY_COLUMN_NAME);
            arrayFilterJson.put("columnType", "varchar");
            arrayFilterJson.put("ftv", filterFtv);
        } catch (JSONException e) {
            e.printStackTrace();
            arrayFilterJson = null;
        }

        if (arrayFilterJson == null)
            return false;

        // A symbol that RuleFactory can't turn into a rule gives null, and the check fails.
        Object filterRule = RuleFactory.createFilterRule(arrayFilterJson, zoneOffset);
        if (filterRule == null) {
            return false;
        }

        UnitRuleGroup ruleGroup = new UnitRuleGroup();
        ruleGroup.addRule(filterRule);

        return ruleGroup.evaluate(arrayValueCtx);
    }

    @Priority
    public void then(RuleContext ctx) {
    }

    @Condition
    public boolean when(RuleContext ctx) {
        return isCondition(ctx);
    }
}
