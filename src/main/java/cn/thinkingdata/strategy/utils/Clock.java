/*
 * Shared static state for the strategy code: a settable current time, the app's user ids taken
 * from the analytics provider, per-app channel task ids, and the track call that reports a task's
 * outcome. All of it is static, so every caller in the process shares it; the channel map is
 * guarded by the class lock. Outcomes leave through TRouter on the analytic route instead of a
 * direct call, under the event name in eventNames[0].
 */
package cn.thinkingdata.strategy.utils;

import android.text.TextUtils;

import cn.thinkingdata.core.router.TRouter;
import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigAnalytics;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerEntity;
import cn.thinkingdata.strategy.rules.api.RuleContext;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The one clock of the strategy part: periods, limits and stored rows read "now" from it.
 * It also holds what the pipeline takes from the analytics side: the user ids, the events that
 * the code tracks itself, and the track calls that hand a task's outcome back.
 */
public final class Clock {
    /**
     * volatile so a time set on one thread is seen by now() on others; 0 means unset.
     */
    private static volatile long fixedTime;

    /**
     * The events that this code tracks itself (the trigger outcome, and remote config's debug and
     * risk records); TaskManager.onTrackEvent never evaluates them.
     */
    public static final String[] eventNames = {"te_ops_trigger_result", "te_ops_client_debug_test", "te_ops_client_risk_record"};

    /**
     * The first entry is the event that every task takes: the one sent to type-three tasks when
     * their config arrives.
     */
    public static final String[] targetEvents = {"ta_channel_test_event"};

    /**
     * The channel tasks (push mode 2 or 3) of each app, as the last config delivered them.
     */
    private static final HashMap<String, ArrayList<?>> channelTasks = new HashMap<>();

    /** Now in ms: the time set by setTime, or the system clock when none is set (0). */
    public static long now() {
        // Example: after setTime(5000), now() returns 5000 until setTime(0) restores the system
        // clock, so a time of exactly 0 cannot be fixed.
        return fixedTime != 0 ? fixedTime : System.currentTimeMillis();
    }

    /** Fixes now at the given ms; 0 goes back to the system clock. */
    public static void setTime(long millis) {
        fixedTime = millis;
    }

    /**
     * The login id of the app, empty when there is no analytics provider.
     */
    public static String getAccountId(String appId) {
        // The provider is looked up on every call, so a provider set later is picked up; only a
        // missing provider gives empty.
        IAnalyticsProvider provider = RemoteConfigAnalytics.getAnalyticsProvider();
        return provider != null ? provider.getLoginId(appId) : "";
    }

    /**
     * The distinct id of the app, empty when there is no analytics provider.
     */
    public static String getDeviceId(String appId) {
        IAnalyticsProvider provider = RemoteConfigAnalytics.getAnalyticsProvider();
        return provider != null ? provider.getDistinctId(appId) : "";
    }

    /**
     * Stores a copy, so later changes to the caller's list do not reach contexts built afterwards,
     * and each call replaces the app's earlier list; a null list throws while copying.
     */
    public static synchronized void refreshChannelTasks(String appId, ArrayList taskIds) {
        channelTasks.put(appId, new ArrayList<Object>(taskIds));
    }

    /**
     * The facts of the event that a channel task takes when its config arrives: its name, and the
     * app's channel task ids under "#channel_tasks".
     */
    public static synchronized RuleContext buildChannelContext(String appId) {
        // Built under the class lock, so the list read here cannot be replaced halfway.
        RuleContext context = new RuleContext();
        context.setValue("#event_name", targetEvents[0]);
        context.setValue("#type", "track");
        ArrayList<?> taskIds = channelTasks.get(appId);
        // An app with no stored list gets an empty JSON array, so the #channel_tasks fact is
        // always present.
        context.setValue("#channel_tasks", new JSONArray(taskIds != null ? taskIds : new ArrayList<>()));
        return context;
    }

    /**
     * Hands the trigger code of an attempt to the analytics side.
     */
    public static void saveTriggerEntity(TriggerEntity entity) {
        track(entity, "#ops_trigger_code", entity.triggerCode);
    }

    /**
     * Hands the error code of a failed check to the analytics side.
     */
    public static void report(TriggerEntity entity) {
        track(entity, "#ops_error_code", entity.errorCode);
    }

    /**
     * Builds the properties of one outcome event; optional fields are left out, not sent empty,
     * when unset.
     */
    private static void track(TriggerEntity entity, String codeName, int code) {
        // The whole report sits in one try: any failure while building the JSON or routing it is
        // dropped, so the caller never sees an exception.
        try {
            JSONObject properties = new JSONObject();
            properties.put("#ops_task_id", entity.taskId);
            properties.put("#ops_client_uid", entity.clientUid);
            properties.put("#ops_push_mode", entity.pushMode);
            // TextUtils.isEmpty treats null and "" alike, so either one leaves the key out.
            if (!TextUtils.isEmpty(entity.pushId)) {
                properties.put("#ops_push_id", entity.pushId);
            }
            if (!TextUtils.isEmpty(entity.experimentId)) {
                properties.put("#ops_exp_id", entity.experimentId);
            }
            if (entity.triggerTime != null) {
                properties.put("#ops_trigger_time", entity.triggerTime.getTime());
            }
            // The code goes under the key the caller chose, so trigger and error outcomes share
            // one event and differ only by key.
            properties.put(codeName, code);
            StrategyLog.info("Task (" + entity.taskId + ") " + codeName + ": " + code);

            // Routed by path and action through TRouter, under the task's appKey.
            TRouter.getInstance().build("/thinkingdata/analytic").withAction("track")
                    .withString("eventName", eventNames[0])
                    .withString("appId", entity.appKey)
                    .withInt("from", 3)
                    .withObject("properties", properties)
                    .withInt("trackDebugType", 0)
                    .navigation();
        } catch (Exception e) {
        }
    }
}
