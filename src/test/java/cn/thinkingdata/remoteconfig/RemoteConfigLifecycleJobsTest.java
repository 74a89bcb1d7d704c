/*
 * Robolectric tests of the remote config SDK's lifecycle against a local server from Fixture: the
 * client switch, account changes, an offline start, scheduled polling, foreground refresh and the
 * preferences risk record. Each test uses its own app id, so shared singletons and the class-wide
 * notification log keep results apart, and server.requests counts what each test fetched. Most
 * steps end in Fixture.drain, since the SDK does its work on its task queue.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.remoteconfig.core.NetworkRecoveryHandler;
import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.core.RemoteConfigStore;
import cn.thinkingdata.remoteconfig.receiver.ActivityLifecycleTracker;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObserver;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.ConfigRequest;
import cn.thinkingdata.remoteconfig.task.ConfigScheduler;
import cn.thinkingdata.remoteconfig.user.UserDbHelper;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigStorage;

import java.io.File;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import server.RemoteConfigServer;

/** Jobs 9-13: system switch, account change, offline start, scheduler, risk record. */
@RunWith(RobolectricTestRunner.class)
public class RemoteConfigLifecycleJobsTest {
    /** "event appId templateCode clientUserId" of every notification, for all tests. */
    static final List<String> NOTES = new CopyOnWriteArrayList<>();

    static {
        // Registered once when the class loads and never removed, so NOTES collects notifications
        // from every test; assertions match on the test's own app id.
        TDRemoteConfigObservable.getInstance().addObserver(new TDRemoteConfigObserver() {
            public void onConfigApplySuccess(String appId, String templateCode, String clientUserId) {
                NOTES.add("apply " + appId + " " + templateCode + " " + clientUserId);
            }

            public void onChangeAccount(String appId, String templateCode, String clientUserId) {
                NOTES.add("account " + appId + " " + templateCode + " " + clientUserId);
            }

            public void onConfigExpired(String appId, String templateCode, String clientUserId) {
                NOTES.add("expired " + appId + " " + templateCode + " " + clientUserId);
            }
        });
    }

    private RemoteConfigServer server;

    @After
    public void stop() {
        if (server != null) {
            server.stop();
        }
        // Drops the analytic route that the risk test registers, so later tests do not report into
        // its list.
        TRouter.getInstance().unregister("/thinkingdata/analytic");
    }

    private RemoteConfigStore init(String appId, TDRemoteConfigSettings.TDRemoteConfigMode mode, String template) throws Exception {
        TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = server.url();
        settings.mode = mode;
        settings.templateCode = template;
        TDRemoteConfig.init(Fixture.context(), settings);
        // Drained so that the first fetch and its follow-up work finish before the store is
        // returned; a null template gives the store of the first template.
        Fixture.drain();
        return RemoteConfigManager.getInstance(appId).config.getTemplate(template);
    }

    @Test
    public void rccClientDisabledStopsFetching() throws Exception {
        String appId = Fixture.appId("off");
        server = Fixture.server("demo-app-off", appId);
        // a switch cached at an earlier start gives way to the one the server sends now
        RemoteConfigStorage.getInstance().init(Fixture.context());
        RemoteConfigStorage.getInstance().putValue("td_system_config_" + appId, "{\"rcc_client\": {\"disabled\": false}}");
        TDRemoteConfig.init(Fixture.context(), appId, server.url());
        Fixture.await(() -> SystemConfigManager.getInstance().isRCCStop(appId));
        // Counted after the stop: a fetch now must send nothing, even once the queue drains.
        int before = server.requests.size();
        TDRemoteConfig.fetch(appId, "");
        Fixture.drain();
        assertEquals(before, server.requests.size());
        // No config was applied, so the key has no string value.
        assertNull(TDRemoteConfig.getData(appId, "").get("welcome_text").stringValue());
    }

    @Test
    public void accountEventsGiveClientUserIdsAndFetchAgain() throws Exception {
        String appId = Fixture.appId("account");
        server = Fixture.server("demo-app", appId);
        init(appId, null, null);
        // A new distinct id starts a second fetch and a login a third; each await waits for that
        // count.
        TDAnalyticsObservable.getInstance().onDistinctIdReceived("", "d-1", appId);
        Fixture.await(() -> server.requests.size() == 2);
        TDAnalyticsObservable.getInstance().onLoginReceived("captain", "d-1", appId);
        Fixture.await(() -> server.requests.size() == 3);
        // Drained so the user row and the account note exist before they are read.
        Fixture.drain();

        // The third request is the login fetch; its #client_user_id must equal the client_uid
        // stored for this account and distinct id.
        JSONObject params = server.requests.get(2).getJSONObject("request_params");
        assertEquals("captain", params.getString("#account_id"));
        try (Cursor c = UserDbHelper.getInstance(Fixture.context()).getReadableDatabase().rawQuery(
                "SELECT client_uid FROM t_users WHERE app_id=? AND account_id=? AND distinct_id=?",
                new String[]{appId, "captain", "d-1"})) {
            assertTrue(c.moveToFirst());
            assertEquals(c.getString(0), params.getString("#client_user_id"));
            // The notification names the default template and the same client user id.
            assertTrue(NOTES.contains("account " + appId + " default " + c.getString(0)));
        }
        assertEquals("Welcome to the bay", TDRemoteConfig.getData(appId, "").get("welcome_text").stringValue());
    }

    @Test
    public void accountChangeFetchesTheTemplatesAfterAThrottledOne() throws Exception {
        // The throttle state set below is per minute, so the test must not cross a minute
        // boundary.
        Fixture.awayFromMinuteEnd();
        String appId = Fixture.appId("throttled");
        server = Fixture.server("demo-app", appId);
        RemoteConfigStore first = init(appId, null, null); // "default", the first key of the templates map
        init(appId, null, "event");
        // Marks the default store as having fetched 4 times in the current minute, the epoch
        // minute computed as ms / 1000 / 60.
        first.fetchCount = 4;
        first.lastFetchMinute = System.currentTimeMillis() / 1000 / 60;
        int before = server.requests.size();
        TDAnalyticsObservable.getInstance().onLoginReceived("captain", "d-1", appId);
        // Waits for one request, then drains and checks again, so a late second request still
        // fails the test.
        Fixture.await(() -> server.requests.size() == before + 1);
        Fixture.drain();
        assertEquals(before + 1, server.requests.size());
        // That one request is for "event"; the throttled default template is skipped.
        assertEquals("event", server.requests.get(before).getString("template_code"));
        assertTrue(NOTES.stream().anyMatch(n -> n.startsWith("account " + appId + " event ")));
    }

    @Test
    public void startedOfflineFetchesWhenNetworkReturns() throws Exception {
        String appId = Fixture.appId("offline");
        server = Fixture.server("demo-app", appId);
        ConnectivityManager cm = (ConnectivityManager) Fixture.context().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo online = cm.getActiveNetworkInfo();
        // With no active network, init must not reach the server.
        Shadows.shadowOf(cm).setActiveNetworkInfo(null);
        init(appId, null, null);
        assertEquals(0, server.requests.size());

        Shadows.shadowOf(cm).setActiveNetworkInfo(online);
        // what TDNetWorkObservable tells its observers when connectivity comes back
        new NetworkRecoveryHandler(RemoteConfigManager.getInstance(appId)).onNetworkAvailable();
        // Drained so the fetch that the recovery queued has finished.
        Fixture.drain();
        assertEquals(1, server.requests.size());
        assertEquals("Welcome to the bay", TDRemoteConfig.getData(appId, "").get("welcome_text").stringValue());
    }

    @Test
    public void schedulerPollsExpiredAndDebugConfigsAndMovesRefusedDebugToNormal() throws Exception {
        String normal = Fixture.appId("normal");
        String debug = Fixture.appId("debug");
        server = Fixture.server("demo-app", normal, debug);
        ConfigScheduler scheduler = ConfigScheduler.getInstance();
        RemoteConfigStore expired = init(normal, null, null);
        // An expiration time of 1 ms after the epoch is long past, so this store is due for
        // refresh.
        expired.expirationTime = 1;
        init(debug, TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG, null);
        // The server turns debug down for the event template here, and the next three checks show
        // it moved to NORMAL.
        RemoteConfigStore refused = init(debug, TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG, "event");
        assertEquals(TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL, refused.settings.mode);
        assertTrue(scheduler.normalConfigs.contains(new ConfigRequest(debug, "event")));
        assertFalse(scheduler.debugConfigs.contains(new ConfigRequest(debug, "event")));
        // Cleared so only fetches made by the scheduler below are counted.
        server.requests.clear();

        // Advances the scheduler's own looper by 30 s, running every timer due in that span.
        Shadows.shadowOf(scheduler.timerHandler.getLooper()).idleFor(Duration.ofSeconds(30));
        Fixture.drain();
        long normalFetches = server.requests.stream().filter(r -> normal.equals(r.optString("appid"))).count();
        // Only the debug default template, sent with an empty template_code, is counted; the moved
        // event template is not.
        long debugFetches = server.requests.stream().filter(r -> debug.equals(r.optString("appid"))
                && r.optString("template_code").isEmpty()).count();
        assertEquals(1, normalFetches);
        // A 5 s period gives about 6 polls in 30 s; the check asks for at least 5.
        assertTrue("debug polled every 5 s: " + debugFetches, debugFetches >= 5);
        // The expired note names the default template and the store's user id.
        assertTrue(NOTES.contains("expired " + normal + " default " + expired.center.userId));
    }

    @Test
    public void foregroundRefreshesStaleConfigs() throws Exception {
        String appId = Fixture.appId("stale");
        server = Fixture.server("demo-app", appId);
        // Moves the server timestamp back 7 hours, so the activity start below has a stale config
        // to refetch.
        init(appId, null, null).serverTimestamp -= 7 * 3600 * 1000L;
        // The tracker sees the activity reach the foreground and queues the refresh.
        Fixture.context().registerActivityLifecycleCallbacks(new ActivityLifecycleTracker());
        Robolectric.buildActivity(Activity.class).setup();
        Fixture.drain();
        // One request at init plus one refresh.
        assertEquals(2, server.requests.size());
    }

    @Test
    public void preferencesChangedBehindTheSdkAreReportedAtNextStart() throws Exception {
        String appId = Fixture.appId("risk");
        server = Fixture.server("demo-app", appId);
        List<String> risks = new CopyOnWriteArrayList<>();
        // Records each analytic route call as "appId eventName properties" instead of tracking it.
        TRouter.getInstance().registerAction("/thinkingdata/analytic", call -> risks.add(call.argument("appId")
                + " " + call.argument("eventName") + " " + call.argument("properties")));
        init(appId, null, null);
        Fixture.drain(); // the file check that the fetch queued
        File prefs = new File(Fixture.context().getApplicationInfo().dataDir, "shared_prefs/td.remote.config." + appId + ".xml");
        // Moves the preferences file's modified time back 60 s, the outside change the test name
        // speaks of.
        assertTrue(prefs.setLastModified(prefs.lastModified() - 60_000));

        // Removing the manager under the instances lock makes the next init build a new one, as at
        // an app start.
        synchronized (RemoteConfigManager.instances) {
            RemoteConfigManager.instances.remove(appId);
        }
        init(appId, null, null);
        // Exactly one report: a risk record for this app, with #ops_risk_type "2".
        assertEquals(1, risks.size());
        assertTrue(risks.get(0), risks.get(0).startsWith(appId + " te_ops_client_risk_record"));
        assertTrue(risks.get(0), risks.get(0).contains("\"#ops_risk_type\":\"2\""));
    }
}
