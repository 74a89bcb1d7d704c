/*
 * Drives the remote-config SDK end to end under Robolectric. It loads server data from a JSON file
 * and clones one app's entry under four more app ids, starts a local RemoteConfigServer, registers
 * an analytics provider and an observer, then walks the numbered jobs and prints each outcome
 * tagged with its job number. Every step that queues SDK work is followed by drain(), so comparing
 * server.requests sizes before and after a call shows how many fetches that call sent. The static
 * loginId, distinctId and server fields are shared with the provider and the helpers, so the order
 * in which they are assigned matters.
 */
package cn.thinkingdata.remoteconfig;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.util.Pair;

import cn.thinkingdata.core.TDSettings;
import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.plugin.RemoteConfigPlugin;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObserver;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.ConfigRequest;
import cn.thinkingdata.remoteconfig.task.ConfigScheduler;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.user.UserDbHelper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import server.RemoteConfigServer;

/**
 * Plays the game and its analytics side against the remote-config server stand-in (started on a
 * free loopback port), calls each remote-config job once and prints what came back.
 */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigExample {
    /**
     * App id whose server entry is copied for the other demo ids; several direct manager and
     * template lookups below use it too.
     */
    static final String APP = "demo-app";
    /**
     * Read by the registered provider on every call, so reassigning it changes what the SDK sees
     * next without registering again; it starts empty and is emptied again after the logout step.
     */
    static String loginId = "";
    /**
     * Read by the provider like loginId; the account steps assign new values to it inside the
     * event calls.
     */
    static String distinctId = "device-distinct-1";
    /**
     * Assigned once in run before anything else touches it; settings, restart and last all read it
     * and would throw NullPointerException if called earlier.
     */
    static RemoteConfigServer server;

    /**
     * The job number prefix lets output for one job be picked out even though jobs 7 and 12 print
     * between other jobs.
     */
    static void print(int job, String line) {
        System.out.println("[remote config " + job + "] " + line);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The path is relative, so the run must start from the directory that holds stubs/.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/remote-config-data.json")), StandardCharsets.UTF_8));
        // Each copy is parsed from a toString round trip, so it is a separate object and edits to
        // one app's data do not reach demo-app's entry.
        for (String copy : new String[]{"demo-plugin", "demo-account", "demo-offline", "demo-debug"}) {
            data.getJSONObject("apps").put(copy, new JSONObject(data.getJSONObject("apps").getJSONObject(APP).toString()));
        }
        server = new RemoteConfigServer(0, data);
        // Registered before the first init so ids and properties are in place from the very first
        // request.
        playAnalyticsSide();
        TDRemoteConfigObservable.getInstance().addObserver(new TDRemoteConfigObserver() {
            // Apply success is ignored; only account changes and expiry are printed, under jobs 10
            // and 12.
            public void onConfigApplySuccess(String appId, String code, String user) { }
            public void onChangeAccount(String appId, String code, String user) { print(10, "observer: account changed " + appId + "/" + code + ", client user " + user); }
            public void onConfigExpired(String appId, String code, String user) { print(12, "observer: expired " + appId + "/" + code + ", client user " + user); }
        });

        TDRemoteConfig.enableLog(true);
        print(7, "getSDKVersion: " + TDRemoteConfig.getSDKVersion());
        TDRemoteConfig.init(app, APP, server.url());
        // A second template, event, under the same app id, with mode passed as null.
        TDRemoteConfigSettings event = settings(APP, "event", null);
        TDRemoteConfig.init(app, event);
        drain();
        // Snapshot taken after the valid inits have drained, so the difference printed below
        // counts only what the two inits with an empty field sent.
        int before = server.requests.size();
        // An empty appId here and an empty serverUrl next; the print shows the requests they
        // caused and which app ids got a manager.
        TDRemoteConfig.init(app, "", server.url());
        TDRemoteConfig.init(app, "demo-no-url", "");
        drain();
        print(1, "init against " + server.url() + ": welcome_text = " + TDRemoteConfig.getData().get("welcome_text").stringValue()
                + "; template event: event_name = " + TDRemoteConfig.getData(APP, "event").get("event_name").stringValue()
                + "; init with empty appId or serverUrl: requests sent " + (server.requests.size() - before) + ", managers " + RemoteConfigManager.instances.keySet());
        // Counts every line ShadowLog captured under the SDK's tag up to this point.
        print(7, "enableLog(true): SDK log lines so far " + ShadowLog.getLogsForTag("TDRemoteConfigSDK").size());

        // Each typed accessor is tried once; arrayWithFilter keeps the levels entries whose fish
        // value exceeds 5, and get with a second argument supplies a fallback for a key the config
        // lacks.
        print(2, "stringValue " + TDRemoteConfig.getData().get("welcome_text").stringValue()
                + ", longValue " + TDRemoteConfig.getData().get("daily_coins").longValue()
                + ", doubleValue " + TDRemoteConfig.getData().get("coin_multiplier").doubleValue()
                + ", booleanValue " + TDRemoteConfig.getData().get("tutorial_enabled").booleanValue()
                + ", shop.discount " + TDRemoteConfig.getData().get("shop").get("discount").longValue()
                + ", objectValue " + TDRemoteConfig.getData().get("shop").objectValue()
                + ", arrayValue " + TDRemoteConfig.getData().get("levels").arrayValue()
                + ", arrayWithFilter(fish > 5) " + TDRemoteConfig.getData().get("levels").arrayWithFilter(v -> v.get("fish").longValue() > 5).arrayValue()
                + ", missing key with default " + TDRemoteConfig.getData().get("missing_key", "fallback").stringValue());

        // Added before fetch so that this fetch's result reaches it.
        TDRemoteConfig.addConfigFetchListener(result -> print(6, "listener: " + result));
        TDRemoteConfig.fetch();
        drain();

        // Custom params are scoped to app and template; the next fetch of that template is
        // expected to carry them under request_params, read back from the newest recorded request.
        TDRemoteConfig.setCustomFetchParams(new JSONObject().put("vip_level", 3), APP, "event");
        TDRemoteConfig.fetch(APP, "event");
        drain();
        print(5, "setCustomFetchParams vip_level=3: request_params.vip_level = " + last().getJSONObject("request_params").opt("vip_level"));
        TDRemoteConfig.removeCustomFetchParam("vip_level", APP, "event");
        TDRemoteConfig.fetch(APP, "event");
        drain();
        // opt gives null for an absent key, so this prints null if the param was dropped from the
        // request.
        print(5, "removeCustomFetchParam: request_params.vip_level = " + last().getJSONObject("request_params").opt("vip_level"));

        // Two more plain fetches; for each, the ternary reports whether a request reached the
        // server or the per-minute limit held it back.
        for (int i = 1; i <= 2; i++) {
            before = server.requests.size();
            TDRemoteConfig.fetch();
            drain();
            print(4, "fetch() #" + i + ": " + (server.requests.size() > before ? "sent" : "held back (3 fetches this minute already)"));
        }
        ConfigScheduler scheduler = ConfigScheduler.getInstance();
        // Checks the scheduler's timer handler for a pending message; the print labels it as the
        // queued retry.
        print(4, "retry queued for 60 s later: " + scheduler.timerHandler.hasMessages(3));
        RemoteConfigManager.getInstance(APP).config.getTemplate("").lastFetchMinute = 0; // the wall clock stands still here: tell the store a minute went by
        before = server.requests.size();
        // idleFor moves the looper's clock ahead by 60 s and runs the delayed messages that fall
        // due, so the retry fires without real waiting.
        shadowOf(scheduler.timerHandler.getLooper()).idleFor(Duration.ofSeconds(60));
        drain();
        print(4, "60 s later (scheduler clock): retried fetch sent " + (server.requests.size() - before));

        // Defaults come from three sources: a JSONObject, an absolute file path and a bare name
        // that the print reads as an asset.
        File file = File.createTempFile("defaults", ".json");
        Files.write(file.toPath(), "{\"file_default\": \"from a file\"}".getBytes(StandardCharsets.UTF_8));
        TDRemoteConfig.setDefaultValues(new JSONObject().put("json_default", 42));
        TDRemoteConfig.setDefaultValues(file.getAbsolutePath());
        TDRemoteConfig.setDefaultValues("remote_config_defaults.json");
        drain();
        // restart forces a new manager, so the values printed next come from what the SDK kept,
        // not from the old instance's memory.
        restart(app, APP);
        print(3, "after restart: json_default " + TDRemoteConfig.getData().get("json_default").longValue()
                + ", file_default " + TDRemoteConfig.getData().get("file_default").stringValue()
                + ", asset holiday_banner " + TDRemoteConfig.getData().get("holiday_banner").stringValue()
                + ", daily_coins (server wins) " + TDRemoteConfig.getData().get("daily_coins").longValue());
        TDRemoteConfig.clearDefaultValues();
        print(3, "clearDefaultValues: json_default " + TDRemoteConfig.getData().get("json_default").longValue());

        // Settings arrive through a router action instead of TDRemoteConfig.init; rccFetchParams
        // is expected back under request_params.
        TDSettings pluginSettings = new TDSettings();
        pluginSettings.appId = "demo-plugin";
        pluginSettings.serverUrl = server.url();
        pluginSettings.rccFetchParams = new JSONObject().put("channel", "store");
        pluginSettings.enableLog = true;
        // The plugin is registered under the route before the init action is sent to that route.
        TRouter.getInstance().register("/thinkingdata/plugin/remote_config", new RemoteConfigPlugin());
        TRouter.getInstance().build("/thinkingdata/plugin/remote_config").withAction("init")
                .withObject("context", app).withObject("settings", Collections.singletonList(pluginSettings)).navigation();
        drain();
        print(8, "plugin init: demo-plugin welcome_text = " + TDRemoteConfig.getData("demo-plugin", "").get("welcome_text").stringValue()
                + ", request_params.channel = " + last().getJSONObject("request_params").opt("channel"));

        TDRemoteConfig.init(app, "demo-app-off", server.url());
        // Polls at most 100 times at 50 ms, about 5 s in all, and leaves early once rcc is
        // reported stopped for demo-app-off.
        for (int i = 0; i < 100 && !SystemConfigManager.getInstance().isRCCStop("demo-app-off"); i++) {
            Thread.sleep(50);
        }
        // Counted after the stop, so any request sent here is one the stop let through.
        before = server.requests.size();
        TDRemoteConfig.fetch("demo-app-off", "");
        drain();
        print(9, "rcc_client disabled: stopped " + SystemConfigManager.getInstance().isRCCStop("demo-app-off")
                + ", fetch sent " + (server.requests.size() - before) + ", welcome_text = " + TDRemoteConfig.getData("demo-app-off", "").get("welcome_text").stringValue());

        TDRemoteConfig.init(app, "demo-account", server.url());
        drain();
        // Each event assigns the new id inside its own argument list, so the provider already
        // returns the new value when the SDK reacts.
        account("login", () -> TDAnalyticsObservable.getInstance().onLoginReceived(loginId = "captain-7", distinctId, "demo-account"));
        account("distinct id", () -> TDAnalyticsObservable.getInstance().onDistinctIdReceived(loginId, distinctId = "device-distinct-2", "demo-account"));
        account("logout", () -> TDAnalyticsObservable.getInstance().onLogoutReceived(distinctId = "device-distinct-3", "demo-account"));
        // Emptied after logout so later provider calls report no login id.
        loginId = "";
        // Reads the SDK's user table directly; try-with-resources closes the cursor.
        try (Cursor rows = UserDbHelper.getInstance(app).getReadableDatabase().rawQuery(
                "SELECT account_id, distinct_id, client_uid FROM t_users WHERE app_id = ?", new String[]{"demo-account"})) {
            while (rows.moveToNext()) {
                print(10, "t_users row: account " + rows.getString(0) + ", distinct " + rows.getString(1) + ", client user " + rows.getString(2));
            }
        }

        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the same network can be restored after the offline step.
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network the connectivity manager reports the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        connectivityChanged(app);
        before = server.requests.size();
        TDRemoteConfig.init(app, "demo-offline", server.url());
        drain();
        // The same before value is reused after the network returns, so the second count also
        // includes anything sent on reconnect.
        print(11, "init offline: fetch sent " + (server.requests.size() - before));
        shadowOf(cm).setActiveNetworkInfo(online);
        connectivityChanged(app);
        drain();
        print(11, "network back: fetch sent " + (server.requests.size() - before) + ", welcome_text = "
                + TDRemoteConfig.getData("demo-offline", "").get("welcome_text").stringValue());

        TDRemoteConfig.init(app, settings("demo-debug", null, TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG));
        TDRemoteConfig.init(app, settings("demo-debug", "event", TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG));
        drain();
        // contains relies on ConfigRequest equality by app id and template code, since fresh
        // instances are compared.
        print(12, "debug template event answered -202: now polled as normal " + scheduler.normalConfigs.contains(new ConfigRequest("demo-debug", "event"))
                + ", as debug " + scheduler.debugConfigs.contains(new ConfigRequest("demo-debug", "event")));
        // Forcing expiry on demo-app's default template makes the 30 s advance below refetch it.
        RemoteConfigManager.getInstance(APP).config.getTemplate("").expirationTime = 1; // expired long ago
        before = server.requests.size();
        shadowOf(scheduler.timerHandler.getLooper()).idleFor(Duration.ofSeconds(30));
        drain();
        print(12, "30 s of scheduler clock: requests " + (server.requests.size() - before) + " (demo-app refetched: "
                + TDRemoteConfig.getData().get("welcome_text").stringValue() + ", demo-debug polled every 5 s)");
        // Moves demo-offline's server timestamp back 7 * 3600 * 1000 = 25,200,000 ms, seven hours.
        RemoteConfigManager.getInstance("demo-offline").config.getTemplate("").serverTimestamp -= 7 * 3600 * 1000L;
        before = server.requests.size();
        // Setting up a new activity brings the app to the foreground; the count shows the
        // refetches that caused.
        Robolectric.buildActivity(Activity.class).setup();
        drain();
        print(12, "app to foreground with a 7 h old config: refetched " + (server.requests.size() - before));

        // Catches analytics track calls routed through TRouter and prints their event name and
        // properties; null is the reply.
        TRouter.getInstance().registerAction("/thinkingdata/analytic", call -> {
            print(13, "analytics track: " + call.argument("eventName") + " " + call.argument("properties"));
            return null;
        });
        File prefs = new File(app.getApplicationInfo().dataDir, "shared_prefs/td.remote.config." + APP + ".xml");
        // Moves the file's modification time back 60,000 ms, one minute, so it looks changed
        // outside the SDK before the restart.
        print(13, "preferences file changed behind the SDK: " + prefs.setLastModified(prefs.lastModified() - 60_000) + "; restart:");
        restart(app, APP);
        // Cleanup runs only after the final restart has drained.
        TDRemoteConfig.enableLog(false);
        server.stop();
    }

    /**
     * The getters return the current static fields, and the timestamp pair reports the device
     * clock with false as its flag.
     */
    void playAnalyticsSide() {
        TRouter.getInstance().register("/thinkingdata/provider/analytic", new IAnalyticsProvider() {
            public String getLoginId(String appId) { return loginId; }
            public String getDistinctId(String appId) { return distinctId; }
            public Pair<Long, Boolean> getCurrentTimeStamp() { return new Pair<>(System.currentTimeMillis(), false); }
            public Map<String, Object> getAnalyticsProperties(String appId) {
                Map<String, Object> properties = new HashMap<>();
                properties.put("#zone_offset", 8.0);
                properties.put("#install_time", "2026-12-01 09:30:00.000");
                return properties;
            }
        });
    }

    /**
     * Runs one account event, then reports how many fetches it caused and which ids the newest
     * request carried.
     */
    void account(String what, Runnable event) throws Exception {
        int before = server.requests.size();
        event.run();
        Thread.sleep(300); // the client user id is looked up on the user pool, then the change runs on the task queue
        // drain only waits for tasks already queued, hence the fixed pause before it.
        drain();
        // If the event sent nothing, last() returns an earlier request, so the printed ids belong
        // to that one.
        JSONObject params = last().getJSONObject("request_params");
        print(10, what + " event: fetch sent " + (server.requests.size() - before) + "; last request #account_id "
                + params.opt("#account_id") + ", #distinct_id " + params.opt("#distinct_id") + ", #client_user_id " + params.opt("#client_user_id"));
    }

    /**
     * Builds settings pointing at the running server; template and mode are passed through
     * unchanged, null included.
     */
    static TDRemoteConfigSettings settings(String appId, String template, TDRemoteConfigSettings.TDRemoteConfigMode mode) {
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        settings.templateCode = template;
        settings.mode = mode;
        return settings;
    }

    static void restart(Application app, String appId) throws Exception {
        // Holds the map's monitor while removing, so the next init for this id must build a new
        // manager instead of reusing the old one.
        synchronized (RemoteConfigManager.instances) {
            RemoteConfigManager.instances.remove(appId);
        }
        TDRemoteConfig.init(app, appId, server.url());
        drain();
    }

    /**
     * Sends the connectivity broadcast and idles the main looper, where receivers run, so the SDK
     * has seen the change before this returns.
     */
    static void connectivityChanged(Application app) {
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Throws IndexOutOfBoundsException when no request has been recorded yet.
     */
    static JSONObject last() {
        return server.requests.get(server.requests.size() - 1);
    }

    /**
     * Queues a marker task and waits for it, so tasks queued ahead of it on the executor have been
     * reached first.
     */
    static void drain() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        TaskExecutor.getInstance().execute(latch::countDown);
        // Waits at most 30 s and ignores await's result, so a timeout continues silently.
        latch.await(30, TimeUnit.SECONDS);
    }
}
