package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.util.Log;
import android.util.Pair;

import cn.thinkingdata.core.TDSettings;
import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.core.TDObject;
import cn.thinkingdata.remoteconfig.plugin.RemoteConfigPlugin;
import cn.thinkingdata.remoteconfig.task.ConfigScheduler;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLog;

import server.RemoteConfigServer;

/** Jobs 1-8 of the remote-config part, through TDRemoteConfig's API against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TDRemoteConfigJobsTest {
    /**
     * Set by initDemo or by the test, and stopped in stop(); left null when a test starts none.
     */
    private RemoteConfigServer server;

    /** Starts the stand-in for a fresh app of the demo data and inits it as the default app. */
    private String initDemo(String name) throws Exception {
        String appId = Fixture.appId(name);
        server = Fixture.server("demo-app", appId);
        // Makes this app the default one, so the no-argument TDRemoteConfig calls below reach it.
        RemoteConfigManager.defaultAppId = appId;
        TDRemoteConfig.init(Fixture.context(), appId, server.url());
        // Waits out the init fetch so the first getData sees served config.
        Fixture.drain();
        return appId;
    }

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
    }

    @Test
    public void initFetchesAndSecondTemplateIsAdded() throws Exception {
        String appId = Fixture.appId("init");
        server = Fixture.server("demo-app", appId);
        TDRemoteConfig.init(Fixture.context(), appId, server.url());
        Fixture.drain();
        assertEquals("Welcome to the bay", TDRemoteConfig.getData(appId, "").get("welcome_text").stringValue());

        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        settings.templateCode = "event";
        // Initing the same app again with a template code adds a template and fetches it, leaving
        // the first in place.
        TDRemoteConfig.init(Fixture.context(), settings);
        Fixture.drain();
        assertEquals(Long.valueOf(7), TDRemoteConfig.getData(appId, "event").get("event_days").longValue());

        int before = server.requests.size();
        TDRemoteConfig.init(Fixture.context(), "", server.url());
        TDRemoteConfig.init(Fixture.context(), appId + "-x", "");
        Fixture.drain();
        assertEquals(before, server.requests.size());
        assertNull(RemoteConfigManager.getInstance(appId + "-x"));
    }

    @Test
    public void getDataGivesTypedValuesAndFallsBackToDefaults() throws Exception {
        initDemo("data");
        // Served config wins over a default of the same key, so welcome_text stays the served
        // text, not "old".
        TDRemoteConfig.setDefaultValues(new JSONObject("{\"only_default\": \"d\", \"welcome_text\": \"old\"}"));
        assertEquals("Welcome to the bay", TDRemoteConfig.getData().get("welcome_text").stringValue());
        assertEquals(Long.valueOf(120), TDRemoteConfig.getData().get("daily_coins").longValue());
        assertEquals(1.5, TDRemoteConfig.getData().get("coin_multiplier").doubleValue(), 0);
        assertEquals(Boolean.TRUE, TDRemoteConfig.getData().get("tutorial_enabled").booleanValue());
        assertEquals(Long.valueOf(10), TDRemoteConfig.getData().get("shop").get("discount").longValue());
        assertEquals("pearls", TDRemoteConfig.getData().get("shop").objectValue().getString("currency"));
        assertEquals(3, TDRemoteConfig.getData().get("levels").arrayValue().length());
        // arrayWithFilter keeps the levels with more than 5 fish; the test expects the second kept
        // one to have 15.
        assertEquals(Long.valueOf(15), TDRemoteConfig.getData().get("levels")
                .arrayWithFilter(v -> v.get("fish").longValue() > 5).get(1).get("fish").longValue());
        assertEquals("d", TDRemoteConfig.getData().get("only_default").stringValue());
        // A key in neither config nor defaults gives the caller's fallback.
        assertEquals("x", TDRemoteConfig.getData().get("nowhere", "x").stringValue());
        // a third level missing from the config takes the caller's default, not a second-level default
        TDObject deep = new TDObject(new Pair<>(new JSONObject("{\"a\": {\"b\": [1]}}"), new JSONObject("{\"a\": {\"b\": [1, 2]}}")));
        assertEquals(Long.valueOf(9), deep.get("a").get("b").get(1, 9).longValue());
    }

    @Test
    public void defaultValuesFromJsonFileAndAssetSurviveRestartUntilCleared() throws Exception {
        String appId = initDemo("defaults");
        File file = File.createTempFile("defaults", ".json");
        Files.write(file.toPath(), "{\"file_value\": 3}".getBytes());
        // Defaults from a file path, then an asset name, then a JSON object; all three are
        // expected to merge.
        TDRemoteConfig.setDefaultValues(file.getAbsolutePath());
        TDRemoteConfig.setDefaultValues("remote_config_defaults.json");
        TDRemoteConfig.setDefaultValues(new JSONObject("{\"json_value\": true}"));
        // Drains so the defaults are stored before the restart below.
        Fixture.drain();

        // Dropping the manager under the map's lock acts as a restart, so the next init builds a
        // new manager that must load the stored defaults.
        synchronized (RemoteConfigManager.instances) {
            RemoteConfigManager.instances.remove(appId);
        }
        TDRemoteConfig.init(Fixture.context(), appId, server.url());
        Fixture.drain();
        assertEquals(Long.valueOf(3), TDRemoteConfig.getData().get("file_value").longValue());
        assertEquals(0.25, TDRemoteConfig.getData().get("offline_bonus").doubleValue(), 0);
        assertEquals(Boolean.TRUE, TDRemoteConfig.getData().get("json_value").booleanValue());

        TDRemoteConfig.clearDefaultValues();
        // After clearing, a key known only from the asset gives null.
        assertNull(TDRemoteConfig.getData().get("offline_bonus").doubleValue());
    }

    @Test
    public void manualFetchIsHeldBackPastThreeInAMinuteAndRetried60sLater() throws Exception {
        Fixture.awayFromMinuteEnd();
        initDemo("fetch");
        // Init already made one fetch in this minute, so only the first two of these get through
        // and the third is held back: three requests in all.
        for (int i = 0; i < 3; i++) {
            TDRemoteConfig.fetch();
            Fixture.drain();
        }
        assertEquals(3, server.requests.size());
        ConfigScheduler.SchedulerHandler timer = ConfigScheduler.getInstance().timerHandler;
        // The held-back fetch waits on the timer handler as message 3.
        assertTrue(timer.hasMessages(3));

        // With the stored minute cleared, the retry is no longer held back; "" reaches the default
        // app set by initDemo.
        RemoteConfigManager.getInstance("").config.getTemplate("").lastFetchMinute = 0; // a minute went by
        // Advances the timer's looper 60 s so the queued retry runs and makes the fourth request.
        Shadows.shadowOf(timer.getLooper()).idleFor(Duration.ofSeconds(60));
        Fixture.drain();
        assertEquals(4, server.requests.size());
    }

    @Test
    public void customFetchParamsChangeTheNextRequest() throws Exception {
        initDemo("params");
        TDRemoteConfig.setCustomFetchParams(new JSONObject("{\"level\": 12}"));
        TDRemoteConfig.fetch();
        Fixture.drain();
        // Custom params are sent under request_params of the next request.
        assertEquals("12", last().getJSONObject("request_params").getString("level"));

        TDRemoteConfig.removeCustomFetchParam("level");
        TDRemoteConfig.fetch();
        Fixture.drain();
        // After removal the key is absent from request_params.
        assertTrue(last().getJSONObject("request_params").isNull("level"));
    }

    @Test
    public void fetchListenerGetsTheStrategyMap() throws Exception {
        initDemo("listener");
        List<JSONObject> results = Collections.synchronizedList(new ArrayList<>());
        TDRemoteConfig.addConfigFetchListener(results::add);
        TDRemoteConfig.fetch();
        Fixture.drain();
        // The listener gets the fetch result, including strategy_status_map with spring_sale at 1.
        assertEquals(1, results.get(0).getJSONObject("strategy_status_map").getInt("spring_sale"));
    }

    @Test
    public void enableLogWritesTheSdkLog() throws Exception {
        // Logging is turned on before init so the success line of the init fetch is written, and
        // off again afterwards.
        TDRemoteConfig.enableLog(true);
        initDemo("log");
        TDRemoteConfig.enableLog(false);
        assertTrue(ShadowLog.getLogsForTag("TDRemoteConfigSDK").stream().anyMatch(l -> l.type == Log.INFO
                && l.msg.contains("get remote config success")));
    }

    @Test
    public void pluginInitStartsEachSetting() throws Exception {
        String appId = Fixture.appId("plugin");
        server = Fixture.server("demo-app", appId);
        TDSettings settings = new TDSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        // rccFetchParams of the core settings are expected to become request_params of the fetch.
        settings.rccFetchParams = new JSONObject("{\"channel\": \"store\"}");
        // as the core library starts it: registered on its router, then an "init" navigation
        TRouter.getInstance().register("/thinkingdata/plugin/remote_config", new RemoteConfigPlugin());
        // One settings object per app in the list; the "init" action inits each of them.
        TRouter.getInstance().build("/thinkingdata/plugin/remote_config").withAction("init")
                .withObject("context", Fixture.context()).withObject("settings", Collections.singletonList(settings)).navigation();
        Fixture.drain();
        assertEquals("store", last().getJSONObject("request_params").getString("channel"));
        assertEquals("Welcome to the bay", TDRemoteConfig.getData(appId, "").get("welcome_text").stringValue());
    }

    private JSONObject last() {
        return server.requests.get(server.requests.size() - 1);
    }
}
