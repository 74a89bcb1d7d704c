/*
 * Drives the strategy SDK through eleven numbered jobs against a local RemoteConfigServer serving
 * five app ids, with the statically imported StrategyFixture helpers supplying context, server
 * data, events, clock and waits. Each job changes server data, the clock, listeners or stored
 * files, waits with settle, await or awaitTasks, then prints counts of tasks, stored rows, codes
 * and results. Jobs share one server and the static ResultDispatcher and TaskManager state, so
 * they rely on running in this order; job 8, for example, drops the level_gift task that job 3
 * fired.
 */
package cn.thinkingdata.strategy;

import static cn.thinkingdata.strategy.StrategyFixture.*;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.strategy.core.result.ResultDispatcher;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.storage.db.StrategyDatabase;
import cn.thinkingdata.strategy.storage.db.TaskRecord;
import cn.thinkingdata.strategy.task.TaskExecutor;
import cn.thinkingdata.strategy.utils.Clock;
import cn.thinkingdata.strategy.utils.StrategyLog;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.RemoteConfigServer;

/**
 * Plays the game and the analytics side (through the core stand-in) against the remote-config
 * server stand-in on a free loopback port, calls each job of the strategy part once and prints
 * what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class StrategyExample {

    static void print(String line) {
        System.out.println("[strategy] " + line);
    }

    /** The stored rows of an app's tasks: task id and version, "disabled" for an empty row. */
    static String rows(String appId, String uid) {
        // TreeMap sorts by task id so the output order is stable; a repeated task id keeps the
        // last row.
        Map<String, String> rows = new TreeMap<>();
        for (TaskRecord r : StrategyDatabase.getInstance().queryTasks(appId, uid).values()) {
            rows.put(r.taskID, r.rawData.isEmpty() ? "disabled" : "v" + r.version);
        }
        return rows.toString();
    }

    static String tasks(String appId) {
        // Copying into a TreeMap sorts the live map's task ids.
        return new TreeMap<>(manager(appId).tasks).keySet().toString();
    }

    /**
     * Inits the app, adds client params and waits for two tasks, then returns level_gift's client
     * uid, which rows() needs to query that user's stored tasks. push_token uses the first four
     * characters of the id, token-game for game; an id shorter than four characters would throw
     * StringIndexOutOfBoundsException.
     */
    static String start(RemoteConfigServer server, String appId) throws Exception {
        TDStrategy.init(context(), appId, server.url());
        TDStrategy.addClientParams(new JSONObject().put("vip", "gold").put("push_token", "token-" + appId.substring(0, 4)));
        awaitTasks(appId, 2);
        return task(appId, "level_gift").clientUid;
    }

    @Test
    public void run() throws Exception {
        playAnalytics();
        String a = "game", b = "game-debug", c = "game-buffer", d = "game-off", e = "game-quiet";
        RemoteConfigServer server = server(a, b, c, d, e);
        print("server stand-in at " + server.url() + ", td_strategy tasks: level_gift (pushMode 1), welcome_popup (pushMode 3)");

        // 1. init
        TDStrategy.init(context(), "", server.url());
        String uid = start(server, a);
        // The proxy takes the mode as an int, here 1.
        TDStrategyProxy.init(context(), b, server.url(), 1);
        awaitTasks(b, 2);
        print("1 init(game): tasks " + tasks(a) + ", t_task " + rows(a, uid) + "; proxy init(game-debug, mode 1): tasks " + tasks(b)
                + "; init(\"\") made a manager: " + TaskManager.instances.containsKey(""));

        // 2. listener
        TDStrategyResultListener second = result -> print("2 second listener got " + result.taskId);
        // The print checks how many listeners are kept and whether this one sits at index 0.
        TDStrategy.setTriggerListener(second);
        print("2 listeners kept: " + ResultDispatcher.instance.listeners.size() + ", the second one: "
                + (ResultDispatcher.instance.listeners.get(0) == second) + "; proxy listener (set again) got: " + results(a).get(0));
        listenThroughProxy();

        // 3. client params
        TDStrategyProxy.addClientParams("{\"push_token\":\"token-from-proxy\"}");
        TDStrategyProxy.addClientParams("{broken");
        levelUp(a, 5);
        settle();
        // Index 1 because index 0 already holds the result the proxy listener received earlier.
        JSONObject fired = results(a).get(1);
        print("3 level_up(5) with vip=gold: pushId " + fired.get("pushId") + ", userParams " + fired.get("userParams"));

        // 4. logs
        TDStrategy.enableLog(true);
        // settle runs before each read of debugEnabled so a switch applied on the executor is
        // visible.
        settle();
        boolean on = StrategyLog.debugEnabled;
        TDStrategyProxy.enableLog(false);
        settle();
        print("4 enableLog(true): " + on + "; proxy enableLog(false): " + StrategyLog.debugEnabled);

        // 5. events
        print("5 level_up(5): result " + fired.get("taskId") + ", codes " + codes(a, "level_gift") + ", t_task_trigger rows " + triggerRows(task(a, "level_gift")));
        levelUp(a, 5);
        settle();
        print("5 second level_up(5): codes " + codes(a, "level_gift"));
        levelUp(a, 4);
        track(a, "shop_open", new JSONObject());
        track(a, "refund", new JSONObject());
        // Shifts the SDK clock for one event; setTime(0) follows so later jobs do not run at the
        // shifted time.
        Clock.setTime(at("2031-01-01 00:00:00"));
        levelUp(a, 5);
        settle();
        Clock.setTime(0);
        print("5 level_up(4), shop_open, refund (blacklisted), level_up(5) in 2031: codes " + codes(a, "level_gift") + ", results " + results(a).size());
        // Listeners are copied, cleared for game-quiet's start, then restored, so that app runs
        // with none at all.
        ArrayList<TDStrategyResultListener> listeners = new ArrayList<>(ResultDispatcher.instance.listeners);
        ResultDispatcher.instance.listeners.clear();
        start(server, e);
        ResultDispatcher.instance.listeners.addAll(listeners);
        print("5 without a listener (game-quiet): welcome_popup codes " + codes(e, "welcome_popup"));

        // 6. buffering
        levelUp(c, 5);
        CountDownLatch hold = new CountDownLatch(1);
        // Blocks the executor for up to 20 s, so init's work and the 25 events below queue behind
        // it until hold.countDown().
        TaskExecutor.getInstance().execute(() -> {
            try {
                hold.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException ignored) {
            }
        });
        TDStrategy.init(context(), c, server.url());
        for (int i = 0; i < 25; i++) {
            levelUp(c, 5);
        }
        hold.countDown();
        // Waits for 20 level_gift codes although 1 + 25 = 26 events were sent, so the print shows
        // how many were kept and replayed.
        await(() -> codes(c, "level_gift").size() == 20);
        print("6 level_up(5) once before init, 25 times before the config: level_gift attempts replayed " + codes(c, "level_gift").size()
                + " " + codes(c, "level_gift"));

        // 7. type three
        servedTasks(a).getJSONObject(1).put("currentVersion", 2);
        TDRemoteConfig.fetch(a, "td_strategy");
        await(() -> task(a, "welcome_popup").currentVersion == 2);
        print("7 welcome_popup after its config and after a second config (v2): codes " + codes(a, "welcome_popup"));

        // 8. status and removal
        Task gift = task(a, "level_gift");
        JSONArray served = servedTasks(a);
        // Status is set before removing index 0, since the removal shifts welcome_popup from index
        // 1 to index 0.
        served.getJSONObject(1).put("status", 0);
        served.remove(0);
        TDRemoteConfig.fetch(a, "td_strategy");
        awaitTasks(a, 0);
        print("8 welcome_popup status 0, level_gift no longer sent: tasks " + tasks(a) + ", t_task " + rows(a, uid)
                + ", level_gift t_event rows " + eventRows(a, gift) + ", t_task_trigger rows " + triggerRows(gift));

        // 9. expiry and account change
        TDRemoteConfigObservable.getInstance().notifyOnConfigExpired(b, "td_strategy", task(b, "level_gift").clientUid);
        settle();
        levelUp(b, 5);
        settle();
        print("9 config expired (game-debug): tasks " + tasks(b) + ", ready " + manager(b).ready + ", level_up(5) codes " + codes(b, "level_gift"));
        // A login for a new account on game-debug; awaitTasks waits for the config to bring the
        // tasks back.
        TDAnalyticsObservable.getInstance().onLoginReceived("player-7", "other-device", b);
        awaitTasks(b, 2);
        print("9 login player-7: config for client user " + task(b, "level_gift").clientUid + " brings back tasks " + tasks(b));

        // 10. system config
        data.getJSONObject("apps").getJSONObject(d).getJSONObject("system_config").getJSONObject("strategy_client").put("disabled", true);
        TDRemoteConfig.init(context(), d, server.url());
        await(() -> SystemConfigManager.getInstance().isStrategyStop(d, "1.1.4"));
        TDStrategy.init(context(), d, server.url());
        levelUp(d, 5);
        settle();
        print("10 strategy_client disabled (game-off): manager made " + TaskManager.instances.containsKey(d) + ", results " + results(d).size());

        // 11. tampered database
        uid = start(server, c);
        print("11 before: t_task " + rows(c, uid) + ", level_gift t_task_trigger rows " + triggerRows(task(c, "level_gift")));
        // Backdating the database file by 60,000 ms and dropping the manager makes the next init
        // see a file changed outside the SDK.
        StrategyDatabase.dbFile.setLastModified(StrategyDatabase.dbFile.lastModified() - 60000);
        TaskManager.instances.remove(c);
        TDStrategy.init(context(), c, server.url());
        awaitTasks(c, 2);
        print("11 file changed, next start: t_task " + rows(c, uid) + ", tasks " + tasks(c) + ", level_gift t_task_trigger rows "
                + triggerRows(task(c, "level_gift")));

        // With the server stopped, the new manager can only get its tasks from t_task.
        server.stop();
        TaskManager.instances.remove(c);
        TDStrategy.init(context(), new TDStrategySettings(c, server.url()));
        settle();
        print("1 next start of game-buffer with the server gone: tasks " + tasks(c) + " loaded from t_task");
        reset(null);
    }
}
