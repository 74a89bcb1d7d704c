package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.util.Pair;

import cn.thinkingdata.core.network.Request;
import cn.thinkingdata.core.network.TDNetResponse;
import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.core.RemoteConfigStore;
import cn.thinkingdata.remoteconfig.model.FetchResponse;
import cn.thinkingdata.remoteconfig.task.ConfigRequest;
import cn.thinkingdata.remoteconfig.task.ConfigScheduler;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.RemoteConfigServer;

/** The rules the jobs rest on: fetch throttle, expiry, answer codes, response sign. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigRulesTest {

    /**
     * Builds a manager straight from settings without TDRemoteConfig.init; the settings pass
     * through RemoteConfigUtils.copySettings first, and a null mode is the normal one. The URL is
     * never reached because callers only drive the store or loadLocalConfig.
     */
    private static RemoteConfigManager manager(String appId, TDRemoteConfigSettings.TDRemoteConfigMode mode) {
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = "http://unused.invalid"; // never called
        settings.mode = mode;
        return new RemoteConfigManager(Fixture.context(), RemoteConfigUtils.copySettings(settings));
    }

    @Test
    public void throttleAllowsThreeFetchesPerMinuteExceptInDebug() throws Exception {
        // The throttle counts per minute, so the test starts away from a minute's end to keep all
        // four counts in one minute.
        Fixture.awayFromMinuteEnd();
        RemoteConfigStore normal = manager(Fixture.appId("throttle"), null).config.getTemplate("");
        FetchResponse success = new FetchResponse();
        success.data = new JSONObject();
        // A counted fetch followed by a successful result; the counts then run 2 and 3 (not held
        // back) and 4 (held back), so at most three fetches pass in a minute.
        normal.incrementFetchCount();
        normal.handleFetchResult(success);
        normal.incrementFetchCount();
        assertFalse(normal.checkFetchFrequency());
        normal.incrementFetchCount();
        assertFalse(normal.checkFetchFrequency());
        normal.incrementFetchCount();
        assertTrue(normal.checkFetchFrequency());
        // Moving the stored minute back makes it differ from the current one, which clears the
        // hold even at four counts.
        normal.lastFetchMinute--;
        assertFalse("a new minute is not held back", normal.checkFetchFrequency());

        RemoteConfigStore debug = manager(Fixture.appId("throttle-debug"), TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG)
                .config.getTemplate("");
        debug.handleFetchResult(success);
        // In DEBUG mode six counts in a row are never held back.
        for (int i = 0; i < 6; i++) {
            debug.incrementFetchCount();
            assertFalse(debug.checkFetchFrequency());
        }
    }

    @Test
    public void fetchedConfigIsServedUntilItExpiresUnlessActivatedNext() throws Exception {
        RemoteConfigManager manager = manager(Fixture.appId("expiry"), null);
        RemoteConfigStore store = manager.config.getTemplate("");
        // Storage is initialised before the fields are set by hand, so loadLocalConfig reads these
        // values.
        store.initStorage();
        store.configCache = new JSONObject("{\"k\": 1}");
        store.defaultParams = new JSONObject("{\"d\": 2}");
        // Seconds, not ms, because expirationTime is compared in seconds.
        long now = System.currentTimeMillis() / 1000;
        // Cases: expiring 60 s ahead serves the one cached key, 1 s ago serves none, and 0 serves
        // none; the one default key is served in every case.
        long[] expiries = {now + 60, now - 1, 0};
        int[] served = {1, 0, 0};
        for (int i = 0; i < expiries.length; i++) {
            store.expirationTime = expiries[i];
            Pair<JSONObject, JSONObject> pair = manager.loadLocalConfig("");
            assertEquals("expiry " + expiries[i], served[i], pair.first.length());
            assertEquals(1, pair.second.length());
        }
        // The last expiry set was 0, yet with strategy "next" the cache is served again.
        store.activationStrategy = "next";
        assertEquals(1, manager.loadLocalConfig("").first.length());
    }

    @Test
    public void answerCodesRetryKeepOrDropTheTemplate() throws Exception {
        // The endpoint's answer code, switched between steps; -10001 is the first one answered to
        // init.
        AtomicInteger code = new AtomicInteger(-10001);
        AtomicInteger hits = new AtomicInteger();
        // Port 0 lets the system pick a free port, read back through getAddress.
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Every hit is counted and answered HTTP 200, with the current code in the JSON body.
        http.createContext("/v1/remote-config/get", ex -> {
            hits.incrementAndGet();
            byte[] body = ("{\"code\":" + code.get() + ",\"msg\":\"test\"}").getBytes();
            ex.sendResponseHeaders(200, body.length);
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        });
        http.start();
        try {
            String appId = Fixture.appId("codes");
            TDRemoteConfig.init(Fixture.context(), appId, "http://127.0.0.1:" + http.getAddress().getPort());
            Fixture.drain();
            ConfigRequest polled = new ConfigRequest(appId, "default");
            // Init made exactly one request, and with -10001 the default template stays in the
            // polled set.
            assertEquals(1, hits.get());
            assertTrue("-10001 keeps polling", ConfigScheduler.getInstance().normalConfigs.contains(polled));

            RemoteConfigManager manager = RemoteConfigManager.getInstance(appId);
            code.set(-150);
            // Hits are checked right after the call with no drain; going from 1 to 3 means the
            // -150 request plus one retry.
            manager.requestConfig("default", 2, new JSONObject(), false);
            assertEquals("-150 is retried once 3 s later", 3, hits.get());
            assertTrue(ConfigScheduler.getInstance().normalConfigs.contains(polled));

            code.set(-1);
            // With -1 the template leaves normalConfigs, so polling stops.
            TDRemoteConfig.fetch(appId, "");
            Fixture.drain();
            assertEquals(4, hits.get());
            assertFalse("-1 stops polling", ConfigScheduler.getInstance().normalConfigs.contains(polled));
        } finally {
            // Stops at once, also when an assert fails, so the port is freed.
            http.stop(0);
        }
    }

    @Test
    public void responseSignIsCheckedAndABadOneReportedAsRisk() throws Exception {
        String appId = Fixture.appId("sign");
        RemoteConfigServer server = Fixture.server("demo-app", appId);
        List<Object> risks = new CopyOnWriteArrayList<>();
        // Captures what the SDK reports on the analytics action, where a bad sign is reported as
        // risk.
        TRouter.getInstance().registerAction("/thinkingdata/analytic", call -> risks.add(call.argument("properties")));
        try {
            String body = new JSONObject().put("appid", appId).put("template_code", "").toString();
            String timestamp = String.valueOf(System.currentTimeMillis());
            TDNetResponse response = new TEHttpClient.Builder().build().newCall(new Request.Builder()
                    .url(server.url() + "/v1/remote-config/get").addHeader("timestamp", timestamp)
                    .addHeader("sign", RemoteConfigUtils.sha256Sign(timestamp, body)).post(body).build()).execute();

            // Sign header and body agree, so the code is 0, the config is read and no risk is
            // reported.
            FetchResponse good = RemoteConfigUtils.parseResponse(response, appId);
            assertEquals(0, good.code);
            assertEquals("Welcome to the bay", good.data.getJSONObject("config").getString("welcome_text"));
            assertTrue(risks.isEmpty());

            // A sign over a different body gives -10102 and exactly one risk report with these
            // properties.
            response.responseHeaders.put("sign", Collections.singletonList(RemoteConfigUtils.sha256Sign(timestamp, "other")));
            assertEquals(-10102, RemoteConfigUtils.parseResponse(response, appId).code);
            assertEquals("{\"#ops_risk_type\":\"1\",\"#ops_business_type\":\"2\"}", risks.get(0).toString());

            // With no sign header at all the code is -10101 instead.
            response.responseHeaders.remove("sign");
            assertEquals(-10101, RemoteConfigUtils.parseResponse(response, appId).code);
        } finally {
            // Unregisters the action so later tests do not feed this list.
            TRouter.getInstance().unregister("/thinkingdata/analytic");
            server.stop();
        }
    }
}
