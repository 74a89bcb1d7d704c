/*
 * Holds the parsed column name, column type, operator symbol and ftv operands shared by the
 * condition rules, and routes their evaluation. isCondition reads the column from the context and
 * hands non-null values to the subclass's executeWhen. A missing value passes only for preset
 * columns.
 */
package cn.thinkingdata.strategy.rules.filters.contition;

import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.utils.StrategyLog;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public abstract class PropertiesRule {
    public String columnName;
    public String symbol;
    public String columnType;
    public JSONObject ruleJson;
    public List<Object> ftv;

    public abstract boolean executeWhen(Object value, RuleContext ctx);

    public PropertiesRule(JSONObject json) {
        try {
            // A null json is replaced by an empty object, so the opt reads yield empty strings and
            // ftv stays empty.
            ruleJson = json == null ? new JSONObject() : json;
            columnName = ruleJson.optString("columnName");
            columnType = ruleJson.optString("columnType");
            symbol = ruleJson.optString("calcuSymbol");
            ftv = new ArrayList<>();
            JSONArray array = ruleJson.optJSONArray("ftv");
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    if (array.get(i) != null) {
                        ftv.add(array.get(i));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any exception from executeWhen, such as a bad cast or parse, is caught and reported as
     * false.
     */
    public boolean isCondition(RuleContext ctx) {
        try {
            Object value = ctx.getValue(columnName);
            // An absent value passes only when the column name contains '#', as in "#time"; any
            // other absent column fails.
            if (value == null) {
                boolean isPreset = isPresetProperties(columnName);
                StrategyLog.info("CalcuSymbol：" + symbol + " Value is null and ColumnName：" + columnName + " is Preset: " + isPreset);
                return isPreset;
            }
            boolean result = executeWhen(value, ctx);
            StrategyLog.info("CalcuSymbol：" + symbol + " ColumnName：" + columnName + " Value：" + value + " Ftv:" + ftv.toString() + " Result：" + result);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    public boolean isPresetProperties(String columnName) {
        return columnName != null && columnName.contains("#");
    }
}
