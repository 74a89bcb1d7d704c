/*
 * Helpers the remote config tests share: the application context, unique app ids, a local config
 * server built from the data file under stubs/server, and waits on the SDK's task queue or on a
 * condition.
 */
package cn.thinkingdata.remoteconfig;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import cn.thinkingdata.remoteconfig.task.TaskExecutor;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.robolectric.RuntimeEnvironment;

import server.RemoteConfigServer;

/** Shared by the tests: the server stand-in over its data file, unique app ids, waits. */
final class Fixture {
    private Fixture() {
    }

    static Application context() {
        return RuntimeEnvironment.getApplication();
    }

    /** SDK singletons outlive a test, so every test uses app ids of its own. */
    static String appId(String name) {
        // A name plus the current nanoTime, different on every call.
        return name + "-" + System.nanoTime();
    }

    /** The stand-in serving the data file, with app `from` of it copied under each of appIds. */
    static RemoteConfigServer server(String from, String... appIds) throws Exception {
        // The file is read anew for each server, so edits to this JSON stay within one test.
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/remote-config-data.json")), StandardCharsets.UTF_8));
        JSONObject apps = data.getJSONObject("apps");
        for (String id : appIds) {
            // Copied through toString, so each id gets its own object and a change under one id
            // does not show under another.
            apps.put(id, new JSONObject(apps.getJSONObject(from).toString()));
        }
        return new RemoteConfigServer(0, data);
    }

    /** Waits until the SDK's task queue has run what was queued so far. */
    static void drain() throws InterruptedException {
        CountDownLatch latch = new CountDownLatch(1);
        // The latch opens only when the executor reaches this task; the 20 s bound makes a stuck
        // queue fail instead of hanging.
        TaskExecutor.getInstance().execute(latch::countDown);
        assertTrue("task queue stuck", latch.await(20, TimeUnit.SECONDS));
    }

    static void await(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 200 times at 50 ms, about 10 s, then checks once more, so a condition met
        // during the last sleep still passes.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue("condition not met in 10 s", condition.getAsBoolean());
    }

    /** The fetch throttle counts per wall-clock minute: keep a test's fetches in one minute. */
    static void awayFromMinuteEnd() throws InterruptedException {
        // Milliseconds to the next minute boundary; at 57.5 s into a minute left is 2500, so the
        // 2600 ms sleep lands 0.1 s into the next minute.
        long left = 60_000 - System.currentTimeMillis() % 60_000;
        if (left < 6_000) {
            Thread.sleep(left + 100);
        }
    }
}
