/*
 * Checks filter conditions built by RuleUtils.buildRuleGroup and evaluated against one fixed login
 * event through RuleUtils.buildRuleContext. filter makes a condition from a symbol, a column name,
 * a column type and the ftv values. holds puts those conditions into one group with the given
 * relation and reports whether the event matches. Properties and top-level fields such as
 * #event_name and #time are both addressed by column name.
 */
package cn.thinkingdata.strategy.rules;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.strategy.utils.RuleUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Condition rules and groups as RuleUtils.buildRuleGroup builds them from filter JSON, evaluated
 * over a context from RuleUtils.buildRuleContext.
 */
@RunWith(RobolectricTestRunner.class)
public class FilterRulesTest {

    /**
     * The single-quoted JSON is accepted by org.json. uid is larger than an int can hold, so it
     * exercises the bigint comparison.
     */
    private static final String EVENT = "{'#event_name':'login','#time':'2024-05-01 12:00:00',"
            + "'properties':{'level':3,'uid':12345678901,'score':1.5,'price':2.5,'country':'cn',"
            + "'last_login':'2024-05-01 12:00:00','tags':['a','b','c']}}";

    private static JSONObject filter(String symbol, String column, String type, Object... ftv) throws JSONException {
        return new JSONObject().put("calcuSymbol", symbol).put("columnName", column)
                .put("columnType", type).put("ftv", new JSONArray(ftv));
    }

    private static boolean holds(int relation, JSONObject... filters) throws JSONException {
        JSONArray array = new JSONArray();
        for (JSONObject f : filters) {
            array.put(f);
        }
        return RuleUtils.buildRuleGroup(relation, array, 0).evaluate(RuleUtils.buildRuleContext(new JSONObject(EVENT)));
    }

    @Test
    public void eqComparesByColumnType() throws JSONException {
        // C00 holds when any ftv value equals the property once converted to the column type: "3"
        // matches 3 and "1.50" matches 1.5. varchar is compared exactly, so neither "us" nor "CN"
        // matches "cn".
        assertTrue(holds(1, filter("C00", "level", "integer", 5, "3")));
        assertTrue(holds(1, filter("C00", "uid", "bigint", 12345678901L)));
        assertTrue(holds(1, filter("C00", "score", "double", "1.50")));
        assertTrue(holds(1, filter("C00", "price", "decimal", "2.50")));
        assertTrue(holds(1, filter("C00", "last_login", "timestamp", "2024-05-01 12:00:00")));
        assertTrue(holds(1, filter("C00", "#event_name", "varchar", "login")));
        assertFalse(holds(1, filter("C00", "country", "varchar", "us", "CN")));
    }

    @Test
    public void unitNeedsAllActivationOneAndGroupsNest() throws JSONException {
        JSONObject yes = filter("C00", "country", "varchar", "cn");
        JSONObject no = filter("C00", "level", "integer", 4);
        // Relation 1 needs every condition to hold, and relation 2 needs at least one.
        assertFalse(holds(1, yes, no));
        assertTrue(holds(1, yes, yes));
        assertTrue(holds(2, no, yes));
        assertFalse(holds(2, no, no));
        // filterType 1 marks a nested group with its own relation and filts; here its OR holds
        // because of yes.
        JSONObject nested = new JSONObject().put("filterType", 1).put("relation", 2)
                .put("filts", new JSONArray().put(no).put(yes));
        assertTrue(holds(1, yes, nested));
    }

    @Test
    public void nullRulesHoldOnlyWithoutValue() throws JSONException {
        // C05 holds only when the property is absent, so it holds for vip and not for country; C18
        // does the same for array columns.
        assertTrue(holds(1, filter("C05", "vip", "varchar")));
        assertFalse(holds(1, filter("C05", "country", "varchar")));
        assertTrue(holds(1, filter("C18", "badges", "array(varchar)")));
        assertFalse(holds(1, filter("C18", "tags", "array(varchar)")));
    }

    @Test
    public void relativeEventTimeRangeAndSameDay() throws JSONException {
        // Ranges count from the event's #time. last_login equals #time, so -2 to 0 hours and
        // that_day both include it, while #time itself lies outside -3 to -1 hours.
        JSONObject range = filter("C14", "last_login", "timestamp", -2, 0)
                .put("timeRelative", "range").put("timeUnit", "hour");
        assertTrue(holds(1, range));
        JSONObject day = filter("C14", "last_login", "timestamp").put("timeRelative", "that_day");
        assertTrue(holds(1, day));
        JSONObject earlier = filter("C14", "#time", "timestamp", -3, -1)
                .put("timeRelative", "range").put("timeUnit", "hour");
        assertFalse(holds(1, earlier));
    }

    @Test
    public void arrayItemPosTestsTheElementWithItsSymbol() throws JSONException {
        // ftv holds a position, an inner symbol and a value. Positions count from 1 at the front
        // and from -1 at the back: -1 and 3 are c, -3 is a, 1 is a rather than b, and 4 is past
        // the end.
        assertTrue(holds(1, filter("C17", "tags", "array(varchar)", -1, "C00", "c")));
        assertFalse(holds(1, filter("C17", "tags", "array(varchar)", 1, "C00", "b")));
        assertTrue(holds(1, filter("C17", "tags", "array(varchar)", 3, "C00", "c")));
        assertTrue(holds(1, filter("C17", "tags", "array(varchar)", -3, "C00", "a")));
        assertFalse(holds(1, filter("C17", "tags", "array(varchar)", 4, "C00", "a")));
    }

    @Test
    public void unknownSymbolMissingFactAndMalformedFtv() throws JSONException {
        JSONObject unknown = filter("C99", "level", "integer", 3);
        // An unknown symbol blocks nothing under relation 1 and satisfies nothing under relation
        // 2.
        assertTrue(holds(1, unknown, filter("C00", "level", "integer", 3)));
        assertFalse(holds(2, unknown));
        // An unknown inner symbol makes C17 fail.
        assertFalse(holds(1, filter("C17", "tags", "array(varchar)", 1, "C99", "a")));

        // A missing property fails C00, while #os, which is absent from the event, matches
        // android, so the context supplies it.
        assertFalse(holds(1, filter("C00", "vip", "varchar", "gold")));
        assertTrue(holds(1, filter("C00", "#os", "varchar", "android")));

        // A non-numeric ftv for an integer column and a non-numeric position both fail without
        // throwing, so even the OR is false.
        assertFalse(holds(2, filter("C00", "level", "integer", "three"), filter("C17", "tags", "array(varchar)", "x", "C00", "a")));
    }
}
