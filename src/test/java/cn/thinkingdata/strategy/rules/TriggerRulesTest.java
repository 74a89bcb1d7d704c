/*
 * Builds Tasks that each hold one trigger rule, written as JSON text, then fires made-up events at
 * them through RuleUtils.buildRuleContext and Trigger.evaluate, checking on which call evaluate
 * returns true. One test covers the event-name match, a property filter and an A200 count of 2
 * that fires on every second qualifying event. The other covers counts kept apart per relation
 * property value, and a stored blacklisted event cutting a count short. Each test starts with the
 * Robolectric application as TDStrategy's context and StrategyDatabase.instance cleared, and Clock
 * is set back to 0 afterwards.
 */
package cn.thinkingdata.strategy.rules;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.trigger.Trigger;
import cn.thinkingdata.strategy.storage.db.StrategyDatabase;
import cn.thinkingdata.strategy.utils.Clock;
import cn.thinkingdata.strategy.utils.RuleUtils;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Triggers built by Task from JSON: the event-name match, the event's filters and the A200 count
 * rule in one unit per event entry, and the blacklist.
 */
@RunWith(RobolectricTestRunner.class)
public class TriggerRulesTest {

    /**
     * Shared period fields, spliced as text into each trigger rule's JSON right after
     * eventTriggerType.
     */
    private static final String PERIOD = "'periodTimeSymbol':'TS02','periodStart':'2000-01-01 00:00:00',"
            + "'periodEnd':'2099-12-31 00:00:00'";

    /**
     * Runs before each test, so each test sets up TDStrategy's context and
     * StrategyDatabase.instance the same way, whichever test ran before it.
     */
    @Before
    public void setUp() {
        TDStrategy.mContext = RuntimeEnvironment.getApplication();
        StrategyDatabase.instance = null;
    }

    @After
    public void tearDown() {
        // The blacklist test moves Clock forward, and setting it back to 0 keeps that shift out of
        // the next test.
        Clock.setTime(0);
    }

    /**
     * Wraps one trigger rule in a task JSON with tzOffset 0 and builds a Task from it; org.json's
     * parser accepts the single quotes used here. The assertion checks that the one rule gave
     * exactly one trigger, which is then returned.
     */
    private static Trigger trigger(String taskId, String trigger) throws JSONException {
        JSONObject json = new JSONObject("{'taskId':'" + taskId + "','tzOffset':0,'triggerRule':[" + trigger + "]}");
        Task task = new Task("rules-app", "rules-client", json);
        assertEquals(1, task.triggers.size());
        return (Trigger) task.triggers.get(0);
    }

    /**
     * Splices the event name and properties text into an event JSON without escaping, so both must
     * already be valid JSON pieces. It then evaluates the trigger against the rule context built
     * from that event; true means the trigger fired on this event.
     */
    private static boolean fire(Trigger trigger, String event, String properties) throws JSONException {
        return trigger.evaluate(RuleUtils.buildRuleContext(new JSONObject("{'#event_name':'" + event + "','properties':" + properties + "}")));
    }

    @Test
    public void eventCountFiresOnItsNthMatchingEventAndStartsAgain() throws JSONException {
        // Trace with num 2: login is skipped by its name, and level 4 fails the C00 filter on
        // level 5, so only the third call onward counts. The fourth call is the 2nd match and
        // fires, then the count starts over, so the sixth fires again.
        Trigger trigger = trigger("rules-count", "{'eventTriggerType':3," + PERIOD + ",'events':[{'eventName':'level_up',"
                + "'calcuSymbol':'A200','key':'level_up','num':2,'relation':1,"
                + "'filts':[{'calcuSymbol':'C00','columnName':'level','columnType':'integer','ftv':[5]}]}]}");
        assertFalse(fire(trigger, "login", "{'level':5}"));
        assertFalse(fire(trigger, "level_up", "{'level':4}"));
        assertFalse(fire(trigger, "level_up", "{'level':5}"));
        assertTrue(fire(trigger, "level_up", "{'level':5}"));
        assertFalse(fire(trigger, "level_up", "{'level':5}"));
        assertTrue(fire(trigger, "level_up", "{'level':5}"));
    }

    @Test
    public void blackListedEventIsStoredAndRelationPropsCountApart() throws JSONException {
        // The count of 2 is kept per value of the relation property item. The first sword buy and
        // the first shield buy each reach 1, and the second sword buy reaches 2 and fires.
        Trigger trigger = trigger("rules-black", "{'eventTriggerType':1," + PERIOD + ","
                + "'relationProps':[{'columnName':'item','columnType':'varchar'}],"
                + "'blackList':[{'eventName':'refund'}],"
                + "'events':[{'eventName':'buy','calcuSymbol':'A200','key':'buy','num':2}]}");
        assertFalse(fire(trigger, "buy", "{'item':'sword'}"));
        assertFalse(fire(trigger, "buy", "{'item':'shield'}"));
        assertTrue(fire(trigger, "buy", "{'item':'sword'}"));
        // Records are read newest first, and a stored blacklisted event ends the count.
        Clock.setTime(Clock.now() + 1000);
        // The refund does not fire but is stored. Because it ends the count, the next shield buy
        // counts 1 of 2 instead of joining the earlier shield buy to make 2, so that buy does not
        // fire.
        assertFalse(fire(trigger, "refund", "{'item':'shield'}"));
        assertFalse(fire(trigger, "buy", "{'item':'shield'}"));
    }
}
