package cn.thinkingdata.strategy;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.strategy.core.task.TaskManager;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import server.RemoteConfigServer;

@RunWith(RobolectricTestRunner.class)
public class ScratchTest {
    @Test
    public void flow() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out; System.out.println("NOW " + System.currentTimeMillis());
        JSONObject data = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/server/remote-config-data.json")), StandardCharsets.UTF_8));
        String appId = "s-" + System.nanoTime();
        data.getJSONObject("apps").put(appId, data.getJSONObject("apps").getJSONObject("demo-app"));
        RemoteConfigServer server = new RemoteConfigServer(0, data);
        cn.thinkingdata.core.router.TRouter.getInstance().registerAction("/thinkingdata/analytic", call -> { System.out.println("TRACK " + call.method + " " + call.argument("eventName") + " " + call.argument("properties")); return null; });
        TDStrategy.enableLog(true);
        TDStrategy.setTriggerListener(r -> System.out.println("RESULT " + r.taskId + " " + r.pushId + " " + r.content + " " + r.userParams + " " + r.opsProperties));
        TDStrategy.init(RuntimeEnvironment.getApplication(), appId, server.url());
        for (int i = 0; i < 100; i++) { Thread.sleep(100); if (TaskManager.instances.get(appId) != null && ((TaskManager) TaskManager.instances.get(appId)).loaded) break; }
        TaskManager m = (TaskManager) TaskManager.instances.get(appId);
        System.out.println("LOADED " + m.loaded + " ready " + m.ready + " tasks " + m.tasks.keySet());
        TDStrategy.addClientParams(new JSONObject("{\"vip\":\"gold\",\"push_token\":\"tok-1\"}"));
        Thread.sleep(300);
        JSONObject ev = new JSONObject("{\"#type\":\"track\",\"#event_name\":\"level_up\",\"properties\":{\"level\":5}}");
        TDAnalyticsObservable.getInstance().onDataEnqueued(appId, ev);
        Thread.sleep(500);
        TDAnalyticsObservable.getInstance().onDataEnqueued(appId, new JSONObject(ev.toString()));
        Thread.sleep(500);
        System.out.println("TASKS " + m.tasks.keySet());
        shadowOf(Looper.getMainLooper()).idle();
        server.stop();
    }
}
