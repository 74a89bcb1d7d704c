/*
 * Checks TaskManager rules below the public API, using Task objects built straight from JSON
 * instead of served ones. attempt builds a task whose task frequency limit and channel touch limit
 * each allow one trigger, and optionally adds an experiment. It can fill either limit in advance,
 * then calls tryTrigger once and returns the codes tracked for that task id. setUp sets
 * TDStrategy.mContext and initialises StrategySpStore before any Task is built, because these
 * tests never go through TDStrategy.init until the last one.
 */
package cn.thinkingdata.strategy;

import static cn.thinkingdata.strategy.StrategyFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.strategy.core.result.ResultDispatcher;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.storage.db.StrategyDatabase;
import cn.thinkingdata.strategy.storage.db.TaskRecord;
import cn.thinkingdata.strategy.utils.Clock;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.StrategySpStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.RemoteConfigServer;

/** The rules that the jobs rest on: the order of the trigger codes, buffering, task versions. */
@RunWith(RobolectricTestRunner.class)
public class TaskRulesTest {
    /**
     * Built only in the version test; in the others it stays null when tearDown passes it to
     * reset.
     */
    private RemoteConfigServer server;
    private final String appId = appId("rules");

    @Before
    public void setUp() {
        playAnalytics();
        TDStrategy.mContext = context();
        StrategySpStore.getInstance().init(context());
    }

    @After
    public void tearDown() {
        reset(server);
    }

    /** A task triggered by event "go"; pushId and channel are its own, so no limit is shared. */
    private Task build(String taskId, String eventName, String fields) throws Exception {
        // The trigger rule watches eventName inside a TS02 period, which spans its whole
        // periodStart to periodEnd range (see PeriodFactoryTest). fields is spliced in before the
        // closing brace, so it must be empty or begin with a comma.
        JSONObject json = new JSONObject("{\"pushMode\":1,\"tzOffset\":0,\"startDate\":\"2026-01-01 00:00:00\","
                + "\"endDate\":\"2030-12-31 23:59:59\",\"isTargetUser\":true,\"triggerRule\":[{\"eventTriggerType\":3,"
                + "\"periodTimeSymbol\":\"TS02\",\"periodStart\":\"2026-01-01 00:00:00\",\"periodEnd\":\"2030-12-31 23:59:59\","
                + "\"events\":[{\"eventName\":\"" + eventName + "\",\"calcuSymbol\":\"A200\",\"key\":\"k\",\"num\":0}]}]" + fields + "}");
        json.put("taskId", taskId).put("pushId", "push-" + taskId).put("channelId", "channel-" + taskId);
        return new Task(appId, "uid", json);
    }

    /** One attempt of a task whose blocks are set as asked; gives the codes it tracked. */
    private List<Integer> attempt(String taskId, boolean limitReached, boolean sampledOut, boolean touchReached, boolean pushOff) throws Exception {
        // Both limits allow one trigger: a TASK rule with maxTimes 1, and a channel touch rule of
        // one per day, given as a JSON string nested inside the JSON.
        String fields = ",\"frequencyLimits\":{\"enableFrequencyLimits\":true,\"ruleList\":[{\"ruleType\":\"TASK\",\"maxTimes\":1}]}"
                + ",\"enableChannelTouchLimits\":true,\"channelTouchLimitsRuleDef\":\"[{\\\"maxTimes\\\":1,\\\"timeCycleNumber\\\":1,\\\"timeCycleUnit\\\":\\\"day\\\"}]\"";
        // The experiment block is added only when one of its two flags is wanted, so the other
        // cases run with no experiment at all.
        if (sampledOut || pushOff) {
            fields += ",\"experiment\":{\"experimentId\":\"exp\",\"enabled\":true,\"type\":1,\"startDate\":\"2026-01-01 00:00:00\","
                    + "\"endDate\":\"2030-12-31 23:59:59\",\"sampledOut\":" + sampledOut + ",\"pushEnabled\":" + !pushOff + "}";
        }
        Task task = build(taskId, "go", fields);
        // recordTrigger fills a limit of one, so that block is already reached before tryTrigger
        // runs.
        if (limitReached) {
            task.frequencyLimit.recordTrigger();
        }
        if (touchReached) {
            task.channelTouchLimit.recordTrigger();
        }
        // The rule context is built from a bare go event, which matches the task's only event
        // rule.
        TaskManager.getInstance(appId).tryTrigger(task, "go", RuleUtils.buildRuleContext(new JSONObject("{\"#event_name\":\"go\"}")), 0);
        return codes(appId, taskId);
    }

    @Test
    public void triggerCodesComeInTheirOrder() throws Exception {
        // Clock is set inside the task and period dates, so that the dates themselves never block.
        Clock.setTime(at("2027-06-01 12:00:00"));
        // Each case clears the block the one before stopped at, so the codes show the order of the
        // checks: frequency limit 2, sampled out 8, channel touch limit 3, push off 9, all clear
        // 6.
        assertEquals(Arrays.asList(2), attempt("t2", true, true, true, true));
        assertEquals(Arrays.asList(8), attempt("t8", false, true, true, true));
        assertEquals(Arrays.asList(3), attempt("t3", false, false, true, true));
        assertEquals(Arrays.asList(9), attempt("t9", false, false, false, true));
        assertEquals(Arrays.asList(6), attempt("t6", false, false, false, false));
        // With no listener registered, the same clear attempt tracks 5 instead of 6; the listeners
        // are copied out and put back in finally.
        ArrayList<TDStrategyResultListener> listeners = new ArrayList<>(ResultDispatcher.instance.listeners);
        ResultDispatcher.instance.listeners.clear();
        try {
            assertEquals(Arrays.asList(5), attempt("t5", false, false, false, false));
        } finally {
            ResultDispatcher.instance.listeners.addAll(listeners);
        }
    }

    @Test
    public void eventsAreDroppedBeforeAConfigAndBufferedUpToTwentyUntilTheTasksLoad() throws Exception {
        TaskManager manager = TaskManager.getInstance(appId);
        JSONObject go = new JSONObject("{\"#type\":\"track\",\"#event_name\":\"go\"}");
        // ready is still false, so the event is dropped, not buffered.
        manager.onTrackEvent(go, 1);
        assertEquals(0, manager.pendingEvents.size());

        manager.ready = true;
        manager.onTrackEvent(new JSONObject("{\"#type\":\"user_set\",\"#event_name\":\"go\"}"), 1);
        manager.onTrackEvent(new JSONObject("{\"#type\":\"track\",\"#event_name\":\"go\",\"#first_check_id\":\"f\"}"), 1);
        // The buffer keeps at most 20 events, so 25 plain events leave exactly 20 pending.
        for (int i = 0; i < 25; i++) {
            manager.onTrackEvent(go, 1);
        }
        assertEquals(20, manager.pendingEvents.size());

        // loaded: the events that the code tracks itself are never evaluated
        manager.loaded = true;
        // The task is put straight into tasks with loaded set, so an event named
        // Clock.eventNames[1] would reach evaluation if it were not skipped.
        manager.tasks.put("own", build("own", Clock.eventNames[1], ""));
        manager.onTrackEvent(new JSONObject().put("#type", "track").put("#event_name", Clock.eventNames[1]), 0);
        assertTrue(codes(appId, "own").isEmpty());
    }

    @Test
    public void aNewerVersionReplacesTheTaskAndDropsItsEventsAnOlderOneIsIgnored() throws Exception {
        server = server(appId);
        TDStrategy.init(context(), appId, server.url());
        awaitTasks(appId, 2);
        // The refund event leaves one stored event row for level_gift.
        track(appId, "refund", new JSONObject());
        settle();
        String uid = task(appId, "level_gift").clientUid;
        assertEquals(1, eventRows(appId, task(appId, "level_gift")));

        JSONArray served = servedTasks(appId);
        // Version 2 replaces level_gift and deletes its stored event rows.
        served.getJSONObject(0).put("currentVersion", 2);
        TDRemoteConfig.fetch(appId, "td_strategy");
        await(() -> task(appId, "level_gift").currentVersion == 2);
        assertEquals(0, eventRows(appId, task(appId, "level_gift")));

        // An older version 1 with new content is ignored. welcome_popup's bump to 5 shows that the
        // fetch was processed, after which level_gift is still at version 2 and its row keeps the
        // earlier content.
        served.getJSONObject(0).put("currentVersion", 1).put("content", new JSONObject().put("title", "old"));
        served.getJSONObject(1).put("currentVersion", 5);
        TDRemoteConfig.fetch(appId, "td_strategy");
        await(() -> task(appId, "welcome_popup").currentVersion == 5);
        assertEquals(2, task(appId, "level_gift").currentVersion);
        TaskRecord row = StrategyDatabase.getInstance().queryTasks(appId, uid).get("level_gift");
        assertEquals(2, row.version);
        assertTrue(row.rawData.contains("Level 5 gift"));
    }
}
