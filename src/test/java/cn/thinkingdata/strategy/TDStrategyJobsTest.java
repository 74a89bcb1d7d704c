/*
 * Drives the public TDStrategy and TDStrategyProxy calls end to end against a RemoteConfigServer,
 * under Robolectric. Each test uses its own app id, waits until the two served tasks (level_gift
 * and welcome_popup) are loaded, then sends analytics events through helpers such as levelUp and
 * track. It reads back the results and trigger codes that were recorded. setUp calls playAnalytics
 * before every test, and tearDown hands the server field to reset, so a test that builds a server
 * must store it in that field. settle and await hold the assertions until background work has
 * shown its effect.
 */
package cn.thinkingdata.strategy;

import static cn.thinkingdata.strategy.StrategyFixture.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.strategy.core.result.ResultDispatcher;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.storage.db.StrategyDatabase;
import cn.thinkingdata.strategy.storage.db.TaskRecord;
import cn.thinkingdata.strategy.task.TaskExecutor;
import cn.thinkingdata.strategy.utils.Clock;
import cn.thinkingdata.strategy.utils.StrategyLog;

import java.util.Arrays;
import java.util.HashMap;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.RemoteConfigServer;

/** Jobs 1-11 of the strategy part: TDStrategy's API, events from the analytics side, the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TDStrategyJobsTest {
    /**
     * Set by start or directly by a test and passed to reset in tearDown. It is null in tests that
     * never build a server or that clear it after stopping it.
     */
    private RemoteConfigServer server;

    @Before
    public void setUp() {
        playAnalytics();
    }

    @After
    public void tearDown() {
        reset(server);
    }

    /** Starts the app against the server stand-in, with the client values the audience asks for. */
    private TaskManager start(String appId) throws Exception {
        // Assigned before init so that tearDown can reach the server even if a later step throws.
        server = server(appId);
        TDStrategy.init(context(), appId, server.url());
        // push_token becomes the pushId of later results, and vip shows up in their userParams, as
        // clientParamsFeedTheAudienceAndThePushId checks.
        TDStrategy.addClientParams(new JSONObject().put("vip", "gold").put("push_token", "tok-" + appId));
        // Blocks until the app's manager holds two tasks and returns it, so callers can send
        // events knowing both tasks are present.
        return awaitTasks(appId, 2);
    }

    @Test
    public void initStoresTasksAndLoadsThemAgainAtTheNextStart() throws Exception {
        String a = appId("init"), b = appId("debug");
        server = server(a, b);
        // An empty app id must not register a TaskManager; the last assertion of this block checks
        // that no instance exists under the empty key.
        TDStrategy.init(context(), "", server.url());
        TDStrategy.init(context(), a, server.url());
        // The proxy form takes an extra int argument; here it starts the second app so that both
        // ids run side by side.
        TDStrategyProxy.init(context(), b, server.url(), 1);
        awaitTasks(a, 2);
        awaitTasks(b, 2);
        // Two rows under the task's clientUid show that both served tasks were written to the
        // database, not only kept in memory.
        assertEquals(2, StrategyDatabase.getInstance().queryTasks(a, task(a, "level_gift").clientUid).size());
        assertFalse(TaskManager.instances.containsKey(""));

        // the next start, with the server gone: the tasks come from t_task
        server.stop();
        // The settings carry the stopped server's url, so no fetch can succeed and the two tasks
        // can only come from stored rows.
        TDStrategySettings settings = new TDStrategySettings(a, server.url());
        // Cleared so that tearDown receives null rather than the stopped server.
        server = null;
        // Without this removal init would reuse the manager that was already filled from the
        // server, and the test would prove nothing about loading from storage.
        TaskManager.instances.remove(a);
        TDStrategy.init(context(), settings);
        settle();
        assertEquals(2, manager(a).tasks.size());
        assertTrue(manager(a).loaded);
    }

    @Test
    public void proxyGetsJsonTextAndALaterListenerReplacesIt() throws Exception {
        String appId = appId("listener");
        JSONArray other = new JSONArray();
        start(appId);
        // welcome_popup fires once its task loads, before the test sends any event, so exactly one
        // JSON result reaches the proxy listener.
        await(() -> results(appId).size() == 1);
        JSONObject result = results(appId).get(0);
        assertEquals("welcome_popup", result.getString("taskId"));
        assertEquals("popup", result.getString("channelMsgType"));
        assertEquals("welcome-2026", result.getString("pushId"));
        assertEquals("Welcome back", result.getJSONObject("content").getString("title"));
        assertEquals("welcome_popup", result.getJSONObject("opsProperties").getString("#ops_task_id"));

        // A listener set through TDStrategy replaces the proxy's listener: the dispatcher ends up
        // with one listener, level_gift goes only to other, and results(appId) stays at one.
        TDStrategy.setTriggerListener(result2 -> other.put(result2.taskId));
        try {
            levelUp(appId, 5);
            settle();
            await(() -> other.length() == 1);
            assertEquals("level_gift", other.getString(0));
            assertEquals(1, results(appId).size());
            assertEquals(1, ResultDispatcher.instance.listeners.size());
        } finally {
            // Restored in finally so that later tests still collect results through
            // results(appId).
            listenThroughProxy();
        }
    }

    @Test
    public void clientParamsFeedTheAudienceAndThePushId() throws Exception {
        String appId = appId("client");
        start(appId);
        // Overrides push_token, so the next result carries tok-3 as its pushId.
        TDStrategyProxy.addClientParams("{\"vip\":\"gold\",\"push_token\":\"tok-3\"}");
        // Malformed JSON is ignored without throwing and without clearing the params already set.
        TDStrategyProxy.addClientParams("{not json");
        levelUp(appId, 5);
        settle();
        // Index 1, because welcome_popup's result took index 0 when the tasks loaded.
        JSONObject result = results(appId).get(1);
        assertEquals("tok-3", result.getString("pushId"));
        // userParams carries vip but not push_token.
        assertEquals("{\"vip\":\"gold\"}", result.getJSONObject("userParams").toString());

        // With vip removed, the second level_gift attempt tracks -102 where the first tracked 6.
        TDStrategyProxy.removeClientParam("vip");
        levelUp(appId, 5);
        settle();
        assertEquals(Arrays.asList(6, -102), codes(appId, "level_gift"));
    }

    @Test
    public void enableLogSwitchesTheStrategyLog() throws Exception {
        // The TDStrategy and proxy calls both switch the same StrategyLog.debugEnabled flag;
        // settle runs before each read.
        TDStrategy.enableLog(true);
        settle();
        assertTrue(StrategyLog.debugEnabled);
        TDStrategyProxy.enableLog(false);
        settle();
        assertFalse(StrategyLog.debugEnabled);
    }

    @Test
    public void matchingEventFiresAndTheLimitHoldsBackTheNext() throws Exception {
        String appId = appId("fire");
        start(appId);
        levelUp(appId, 5);
        settle();
        // Index 1, because welcome_popup's result came first at load.
        assertEquals("level_gift", results(appId).get(1).getString("taskId"));
        assertEquals(1, triggerRows(task(appId, "level_gift")));
        // The second matching event is held back by the limit: it tracks 2 after the first 6, and
        // no result is added.
        levelUp(appId, 5);
        settle();
        assertEquals(Arrays.asList(6, 2), codes(appId, "level_gift"));

        // None of these attempts tracks a code or adds a result: a lower level, other event names
        // and a clock moved to 2031 all leave the codes at [6, 2].
        levelUp(appId, 4);
        track(appId, "shop_open", new JSONObject());
        track(appId, "refund", new JSONObject());
        Clock.setTime(at("2031-01-01 00:00:00"));
        levelUp(appId, 5);
        settle();
        assertEquals(Arrays.asList(6, 2), codes(appId, "level_gift"));
        assertEquals(2, results(appId).size());
    }

    @Test
    public void eventsBeforeTheTasksAreKeptAndReplayed() throws Exception {
        String appId = appId("buffer");
        server = server(appId);
        // Sent before init, with no config yet, so it is dropped rather than buffered; that is why
        // the final count is 20 and not 21.
        levelUp(appId, 5);
        CountDownLatch hold = new CountDownLatch(1);
        // Queues a job on TaskExecutor that waits on hold for up to 20 seconds; the 25 events
        // below are sent before countDown releases it.
        TaskExecutor.getInstance().execute(() -> {
            try {
                hold.await(20, java.util.concurrent.TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        TDStrategy.init(context(), appId, server.url());
        TDStrategy.addClientParams(new JSONObject().put("vip", "gold").put("push_token", "tok"));
        for (int i = 0; i < 25; i++) {
            levelUp(appId, 5);
        }
        hold.countDown();
        // Only 20 of the 25 buffered events are replayed: the first tracks 6, and the limit holds
        // back the rest, down to 2 at index 19.
        await(() -> codes(appId, "level_gift").size() == 20);
        assertEquals(6, (int) codes(appId, "level_gift").get(0));
        assertEquals(2, (int) codes(appId, "level_gift").get(19));
    }

    @Test
    public void typeThreeTaskFiresOnceWhenItsConfigArrives() throws Exception {
        String appId = appId("typethree");
        start(appId);
        // Index 1 is welcome_popup; raising its served version and fetching again reloads it, yet
        // it keeps a single 6 and a single result.
        servedTasks(appId).getJSONObject(1).put("currentVersion", 2);
        TDRemoteConfig.fetch(appId, "td_strategy");
        await(() -> task(appId, "welcome_popup").currentVersion == 2);
        assertEquals(Arrays.asList(6), codes(appId, "welcome_popup"));
        assertEquals(1, results(appId).size());
    }

    @Test
    public void disabledTaskLeavesMemoryAndDroppedTaskLosesItsRows() throws Exception {
        String appId = appId("drop");
        start(appId);
        Task gift = task(appId, "level_gift");
        levelUp(appId, 5);
        track(appId, "refund", new JSONObject());
        settle();
        // The level event left one trigger row, and the refund event left one event row for the
        // same task.
        assertEquals(1, triggerRows(gift));
        assertEquals(1, eventRows(appId, gift));

        JSONArray served = servedTasks(appId);
        // status 0 disables welcome_popup, and removing index 0 drops level_gift from the served
        // list altogether.
        served.getJSONObject(1).put("status", 0);
        served.remove(0);
        TDRemoteConfig.fetch(appId, "td_strategy");
        awaitTasks(appId, 0);
        HashMap<String, TaskRecord> rows = StrategyDatabase.getInstance().queryTasks(appId, gift.clientUid);
        // The disabled task keeps its row with empty rawData, while the dropped task loses its row
        // and also its trigger and event rows.
        assertEquals("[welcome_popup]", rows.keySet().toString());
        assertEquals("", rows.get("welcome_popup").rawData);
        assertEquals(0, triggerRows(gift));
        assertEquals(0, eventRows(appId, gift));
    }

    @Test
    public void expiredConfigOrAccountChangeStopsTheTasksUntilTheNextConfig() throws Exception {
        String appId = appId("stop");
        TaskManager manager = start(appId);
        String uid = task(appId, "level_gift").clientUid;
        // An expired-config notice for the current clientUid empties the manager, so the level
        // event that follows tracks nothing.
        TDRemoteConfigObservable.getInstance().notifyOnConfigExpired(appId, "td_strategy", uid);
        settle();
        assertTrue(manager.tasks.isEmpty());
        levelUp(appId, 5);
        settle();
        assertEquals(0, codes(appId, "level_gift").size());

        // a login stops the tasks of the old user; the config of the new one brings them back
        TDAnalyticsObservable.getInstance().onLoginReceived("account-1", "other-device", appId);
        awaitTasks(appId, 2);
        // The reloaded tasks belong to a different clientUid, and level_gift tracks 6 again once
        // they are in place.
        assertNotEquals(uid, task(appId, "level_gift").clientUid);
        levelUp(appId, 5);
        settle();
        assertEquals(Arrays.asList(6), codes(appId, "level_gift"));
    }

    @Test
    public void strategyOffInTheSystemConfigRunsNothing() throws Exception {
        String appId = appId("off");
        server = server(appId);
        // Listing 1.1.4 as disabled makes SystemConfigManager report the strategy as stopped for
        // that version; the await confirms this before TDStrategy.init is called.
        data.getJSONObject("apps").getJSONObject(appId).getJSONObject("system_config")
                .getJSONObject("strategy_client").put("disabled_version_list", new JSONArray().put("1.1.4"));
        TDRemoteConfig.init(context(), appId, server.url());
        await(() -> SystemConfigManager.getInstance().isStrategyStop(appId, "1.1.4"));
        TDStrategy.init(context(), appId, server.url());
        levelUp(appId, 5);
        settle();
        // No manager is ever registered for the app, so the level event yields no result.
        assertFalse(TaskManager.instances.containsKey(appId));
        assertEquals(0, results(appId).size());
    }

    @Test
    public void changedDatabaseFileIsDroppedAndTheTasksRebuilt() throws Exception {
        String appId = appId("tamper");
        start(appId);
        levelUp(appId, 5);
        settle();
        assertEquals(1, triggerRows(task(appId, "level_gift")));

        // Moves the database file's modification time back a minute; the assertion requires
        // setLastModified to succeed, since otherwise nothing would have changed.
        assertTrue(StrategyDatabase.dbFile.setLastModified(StrategyDatabase.dbFile.lastModified() - 60000));
        TaskManager.instances.remove(appId);
        TDStrategy.init(context(), appId, server.url());
        // The next init drops the changed file and rebuilds both tasks from the server, with no
        // trigger rows left from before.
        awaitTasks(appId, 2);
        Task gift = task(appId, "level_gift");
        assertEquals(2, StrategyDatabase.getInstance().queryTasks(appId, gift.clientUid).size());
        assertEquals(0, triggerRows(gift));
    }
}
