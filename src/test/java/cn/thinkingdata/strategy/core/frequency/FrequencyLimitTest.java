/*
 * Checks FrequencyLimit on Tasks built from JSON, moving Clock to fixed UTC instants. Each test
 * records triggers at one instant and asks isLimitReached at another, so the edge of each window
 * shows up as a one-millisecond difference. setUp sets the default zone to UTC, points
 * TDStrategy.mContext at the Robolectric application and clears the StrategyDatabase and
 * StrategySpStore singletons. tearDown resets Clock and the default zone.
 */
package cn.thinkingdata.strategy.core.frequency;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;

import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.storage.db.StrategyDatabase;
import cn.thinkingdata.strategy.utils.Clock;
import cn.thinkingdata.strategy.utils.StrategySpStore;

import java.text.SimpleDateFormat;
import java.util.TimeZone;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;

@RunWith(RobolectricTestRunner.class)
public class FrequencyLimitTest {
    /**
     * The default zone saved in setUp and put back in tearDown.
     */
    private TimeZone zone;

    @Before
    public void setUp() {
        zone = TimeZone.getDefault();
        // With a UTC default and tzOffset 0, the date strings in the task and the strings given to
        // at name the same instants.
        TimeZone.setDefault(TimeZone.getTimeZone("UTC"));
        TDStrategy.mContext = RuntimeEnvironment.getApplication();
        // A fresh database file for this test, and no digest to call it stale.
        StrategyDatabase.instance = null;
        StrategySpStore.instance = null;
    }

    @After
    public void tearDown() {
        // Resets Clock so that no later test inherits a fixed time.
        Clock.setTime(0);
        TimeZone.setDefault(zone);
    }

    private static long at(String time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time).getTime();
    }

    private static Task task(String taskId, String fields) throws Exception {
        // fields is wrapped in braces, so it must be empty or a list of JSON members; taskId,
        // tzOffset and the dates are set afterwards and overwrite any member of the same name.
        JSONObject json = new JSONObject("{" + fields + "}");
        json.put("taskId", taskId);
        json.put("tzOffset", 0);
        json.put("startDate", "2026-01-01 00:00:00");
        json.put("endDate", "2026-12-31 23:59:59");
        return new Task("app", "user", json);
    }

    /** The task limit of a task with one rule. */
    private static FrequencyLimit limit(String taskId, String rule) throws Exception {
        JSONObject limits = new JSONObject("{\"enableFrequencyLimits\":true,\"ruleList\":[" + rule + "]}");
        // frequencyLimits is passed as a quoted JSON string, not as a nested object.
        return task(taskId, "\"frequencyLimits\":" + JSONObject.quote(limits.toString())).frequencyLimit;
    }

    private static boolean reachedAt(FrequencyLimit limit, long time) {
        Clock.setTime(time);
        return limit.isLimitReached();
    }

    @Test
    public void taskLimitHoldsBackTheSecondPushWithinTheTaskDates() throws Exception {
        // A TASK rule's window is the task's own dates: at 23:59:59 the trigger still counts, and
        // one ms later it no longer does.
        FrequencyLimit limit = limit("task", "{\"ruleType\":\"TASK\",\"maxTimes\":1}");
        assertFalse(reachedAt(limit, at("2026-03-04 10:00:00")));
        limit.recordTrigger();
        assertTrue(reachedAt(limit, at("2026-12-31 23:59:59")));
        assertFalse(reachedAt(limit, at("2026-12-31 23:59:59") + 1));
    }

    @Test
    public void timeCycleLimitLetsThroughAgainInTheNextCycle() throws Exception {
        // A one-DAY cycle that holds a trigger from midnight on 03-04 blocks up to the last ms of
        // that day and lets events through from midnight on 03-05.
        FrequencyLimit limit = limit("cycle", "{\"ruleType\":\"TIME_CYCLE\",\"maxTimes\":1,\"timeCycleNumber\":1,\"timeCycleUnit\":\"DAY\"}");
        Clock.setTime(at("2026-03-04 00:00:00"));
        limit.recordTrigger();
        assertTrue(reachedAt(limit, at("2026-03-05 00:00:00") - 1));
        assertFalse(reachedAt(limit, at("2026-03-05 00:00:00")));
    }

    @Test
    public void rollingLimitFollowsCalendarWeeksFromStartDay() throws Exception {
        // 2026-03-04 is a Wednesday; with startDay 1 its week ends on Sunday 03-08, and a new week
        // starts on Monday 03-09 at 00:00.
        FrequencyLimit limit = limit("roll", "{\"ruleType\":\"TIME_CYCLE_ROLL\",\"maxTimes\":1,\"timeCycleUnit\":\"week\","
                + "\"timeCycleDef\":{\"startDay\":1,\"startTime\":\"00:00\"}}");
        Clock.setTime(at("2026-03-04 10:00:00"));
        limit.recordTrigger();
        assertTrue(reachedAt(limit, at("2026-03-08 23:00:00")));
        assertFalse(reachedAt(limit, at("2026-03-09 00:00:00")));
    }

    @Test
    public void clientStartLimitCountsOnlySinceTheProcessStarted() throws Exception {
        // The process start is set 60 s back, so at the 10:00 check the window starts at 09:59:00.
        // The trigger at 09:58:59 minus 1 ms falls outside it, and only the second trigger,
        // recorded at 10:00, counts.
        ShadowProcess.setStartElapsedRealtime(SystemClock.elapsedRealtime() - 60000);
        FrequencyLimit limit = limit("client", "{\"ruleType\":\"CLIENT_START\",\"maxTimes\":1}");
        Clock.setTime(at("2026-03-04 09:58:59") - 1);
        limit.recordTrigger();
        assertFalse(reachedAt(limit, at("2026-03-04 10:00:00")));
        limit.recordTrigger();
        assertTrue(reachedAt(limit, at("2026-03-04 10:00:00")));
    }

    @Test
    public void rulesWithoutMaxTimesOrWithUnknownKindsNeverBlock() throws Exception {
        // Each rule stays enabled but never blocks, even after a trigger: one has no maxTimes, one
        // has an unknown ruleType, one uses the unit Day in place of DAY, and one is a rolling
        // rule with the unit hour.
        FrequencyLimit[] limits = {
                limit("none", "{\"ruleType\":\"TASK\"}"),
                limit("kind", "{\"ruleType\":\"WEEKLY\",\"maxTimes\":1}"),
                limit("unit", "{\"ruleType\":\"TIME_CYCLE\",\"maxTimes\":1,\"timeCycleNumber\":1,\"timeCycleUnit\":\"Day\"}"),
                limit("rollUnit", "{\"ruleType\":\"TIME_CYCLE_ROLL\",\"maxTimes\":1,\"timeCycleUnit\":\"hour\"}")};
        Clock.setTime(at("2026-03-04 10:00:00"));
        for (FrequencyLimit limit : limits) {
            limit.recordTrigger();
            assertTrue(limit.enabled);
            assertFalse(limit.isLimitReached());
        }
    }

    @Test
    public void channelTouchLimitCountsTheLastUnitsUpToNow() throws Exception {
        // A one-hour rule counts back from now: at 11:00 the 10:00 trigger is exactly one hour old
        // and still counts, and one ms later it does not.
        String rules = "[{\"maxTimes\":1,\"timeCycleNumber\":1,\"timeCycleUnit\":\"hour\"}]";
        FrequencyLimit limit = task("push", "\"channelId\":\"sms\",\"enableChannelTouchLimits\":true,"
                + "\"channelTouchLimitsRuleDef\":" + JSONObject.quote(rules)).channelTouchLimit;
        Clock.setTime(at("2026-03-04 10:00:00"));
        limit.recordTrigger();
        assertTrue(reachedAt(limit, at("2026-03-04 11:00:00")));
        assertFalse(reachedAt(limit, at("2026-03-04 11:00:00") + 1));
        // A rule without maxTimes blocks every touch while its window is active.
        FrequencyLimit zero = task("push", "\"channelId\":\"mail\",\"enableChannelTouchLimits\":true,"
                + "\"channelTouchLimitsRuleDef\":\"[{\\\"timeCycleNumber\\\":1,\\\"timeCycleUnit\\\":\\\"hour\\\"}]\"").channelTouchLimit;
        // No recordTrigger is needed here, since the missing maxTimes blocks from the start.
        assertTrue(zero.isLimitReached());
    }
}
