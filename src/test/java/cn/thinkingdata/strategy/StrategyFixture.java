/*
 * Drives the strategy tests from outside the SDK: the static block sends every listener result
 * into results, playAnalytics makes the router answer as the analytics side and forwards every
 * track call to TDAnalyticsObservable, and server() serves the data file. settle and await make
 * the executor and main-looper work finish before a check, and the query helpers read the live
 * TaskManager, its tasks and the database rows. A test calls playAnalytics and server() before
 * starting the SDK and reset afterwards. results and tracked are never cleared, so readers filter
 * them by app id.
 */
package cn.thinkingdata.strategy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Pair;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.strategy.core.task.Task;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.storage.db.EventRecord;
import cn.thinkingdata.strategy.storage.db.StrategyDatabase;
import cn.thinkingdata.strategy.task.TaskExecutor;
import cn.thinkingdata.strategy.utils.Clock;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import server.RemoteConfigServer;

/**
 * What the strategy tests and the example play: the analytics side through the core stand-in (a
 * provider with a distinct id per app, the track action, events sent to TDAnalyticsObservable),
 * the server stand-in over its data file, unique app ids and waits. SDK singletons outlive a test,
 * so every test uses app ids of its own.
 */
final class StrategyFixture {
    /** Every result that reached the listener, as the proxy's JSON text gives it. */
    static final List<JSONObject> results = new CopyOnWriteArrayList<>();
    /** Every track call of the SDK: {"appId", "eventName", "properties"}. */
    static final List<JSONObject> tracked = new CopyOnWriteArrayList<>();
    /** The data file as the last server() serves it; changing it changes what is served. */
    static JSONObject data;

    static {
        // Runs when the class loads, so results are collected from the first use of the fixture.
        listenThroughProxy();
    }

    /** The listener of every run, through the proxy; a run that sets another sets this one back. */
    static void listenThroughProxy() {
        // A text that is not JSON fails the test, with the text as message.
        TDStrategyProxy.setTriggerListener(text -> {
            try {
                results.add(new JSONObject(text));
            } catch (Exception e) {
                throw new AssertionError(text);
            }
        });
    }

    private StrategyFixture() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static String appId(String name) {
        // The nanoTime suffix gives each call its own id, e.g. "fetch-" followed by the clock
        // reading.
        return name + "-" + System.nanoTime();
    }

    /** Registers the analytics side with the router; the track action also enqueues the event. */
    static void playAnalytics() {
        TRouter.getInstance().register("/thinkingdata/provider/analytic", new IAnalyticsProvider() {
            public String getLoginId(String appId) {
                return "";
            }

            public String getDistinctId(String appId) {
                // The distinct id is built from the app id, so every app has its own.
                return "device-" + appId;
            }

            public Pair<Long, Boolean> getCurrentTimeStamp() {
                return new Pair<>(System.currentTimeMillis(), false);
            }

            public Map<String, Object> getAnalyticsProperties(String appId) {
                return new HashMap<>();
            }
        });
        // Each track call is first recorded in tracked, then enqueued as an event, so the SDK sees
        // its own reports too.
        TRouter.getInstance().registerAction("/thinkingdata/analytic", call -> {
            try {
                String appId = call.argument("appId");
                String eventName = call.argument("eventName");
                tracked.add(new JSONObject().put("appId", appId).put("eventName", eventName).put("properties", call.argument("properties")));
                track(appId, eventName, call.argument("properties"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
            return null;
        });
    }

    /** Undoes what a run set: its server (may be null), the clock, the analytics side. */
    static void reset(RemoteConfigServer server) {
        if (server != null) {
            server.stop();
        }
        // Sets the clock back, as reset must undo a clock set during a run.
        Clock.setTime(0);
        // Both router entries go, so a run that skips playAnalytics finds no analytics side left
        // over.
        TRouter.getInstance().unregister("/thinkingdata/provider/analytic");
        TRouter.getInstance().unregister("/thinkingdata/analytic");
    }

    /** An event as the analytics side enqueues it. */
    static void track(String appId, String eventName, JSONObject properties) throws Exception {
        // #time is the wall clock in ms, and the properties sit under "properties".
        JSONObject event = new JSONObject().put("#type", "track").put("#event_name", eventName)
                .put("#time", System.currentTimeMillis()).put("properties", properties);
        TDAnalyticsObservable.getInstance().onDataEnqueued(appId, event);
    }

    static void levelUp(String appId, int level) throws Exception {
        track(appId, "level_up", new JSONObject().put("level", level));
    }

    /** The server stand-in on a free loopback port, serving app "demo-app" under each of appIds. */
    static RemoteConfigServer server(String... appIds) throws Exception {
        // Reads the file again on every call, so changes made to an earlier data object are
        // dropped.
        data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/remote-config-data.json")), StandardCharsets.UTF_8));
        JSONObject apps = data.getJSONObject("apps");
        for (String id : appIds) {
            // The copy through toString gives each id its own objects, so changing one app leaves
            // demo-app and the others as read.
            apps.put(id, new JSONObject(apps.getJSONObject("demo-app").toString()));
        }
        return new RemoteConfigServer(0, data);
    }

    /** The served td_strategy tasks of an app. */
    static JSONArray servedTasks(String appId) throws Exception {
        // Path inside the data: apps, the app, templates, td_strategy, config, then the
        // td_strategy_info array.
        return data.getJSONObject("apps").getJSONObject(appId).getJSONObject("templates")
                .getJSONObject("td_strategy").getJSONObject("config").getJSONArray("td_strategy_info");
    }

    /** Runs what the strategy executor holds so far, then the results posted to the main thread. */
    static void settle() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // A marker task queued behind what the executor holds; up to 20 s is allowed for it to
        // run.
        TaskExecutor.getInstance().execute(latch::countDown);
        assertTrue("strategy executor stuck", latch.await(20, TimeUnit.SECONDS));
        // Results are posted to the main thread, so its looper must run them.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Up to 200 checks 50 ms apart, about 10 s, idling the main looper each time so
        // main-thread work can make the condition true.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue("condition not met in 10 s", condition.getAsBoolean());
        // Settles once more so work started by the last step also finishes.
        settle();
    }

    /** A time "yyyy-MM-dd HH:mm:ss" in UTC, in ms. */
    static long at(String time) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
        // UTC is fixed so the ms value does not depend on the machine's zone.
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(time).getTime();
    }

    static TaskManager manager(String appId) {
        // Null until the app's manager exists.
        return TaskManager.instances.get(appId);
    }

    /** Waits until the app's manager holds n tasks. */
    static TaskManager awaitTasks(String appId, int n) throws InterruptedException {
        // Checks for null first, since the manager may not exist yet.
        await(() -> manager(appId) != null && manager(appId).tasks.size() == n);
        return manager(appId);
    }

    static Task task(String appId, String taskId) {
        // Null if the manager holds no task with this id.
        return manager(appId).tasks.get(taskId);
    }

    /** The t_event rows of a task (of its first trigger). */
    static int eventRows(String appId, Task task) {
        // Rows match on app, the task's client uid and task id; 0 to Long.MAX_VALUE takes them at
        // any time.
        EventRecord filter = new EventRecord();
        filter.appID = appId;
        filter.clientUDID = task.clientUid;
        filter.taskID = task.taskId;
        return StrategyDatabase.getInstance().queryEvents(filter, 0, Long.MAX_VALUE).size();
    }

    /** The t_task_trigger rows of a task. */
    static int triggerRows(Task task) {
        return task.frequencyLimit.countTriggers(0, Long.MAX_VALUE);
    }

    /** The codes (trigger codes, or error codes as -code) tracked for a task, oldest first. */
    static List<Integer> codes(String appId, String taskId) {
        // Trigger codes stay positive and error codes are negated, so error code 3 becomes -3;
        // order is that of tracked.
        return tracked.stream().filter(t -> appId.equals(t.optString("appId"))).map(t -> t.optJSONObject("properties"))
                .filter(p -> p != null && taskId.equals(p.optString("#ops_task_id")))
                .map(p -> p.has("#ops_trigger_code") ? p.optInt("#ops_trigger_code") : -p.optInt("#ops_error_code"))
                .collect(Collectors.toList());
    }

    static List<JSONObject> results(String appId) {
        // Only results whose appId field equals this app.
        return results.stream().filter(r -> appId.equals(r.optString("appId"))).collect(Collectors.toList());
    }
}
