/*
 * Keeps one manager per app key, holding the strategy tasks of the current client user and
 * deciding, for each tracked event, which of them fire. Tasks come from the local database at
 * start (loadLocalTasks) or from the "td_strategy" remote config (onConfigUpdate), which also
 * brings the database in line; stop empties them. Until tasks are loaded, track events are
 * buffered in pendingEvents with their arrival time and replayed once loading ends. onTrackEvent
 * builds one RuleContext and runs tryTrigger on every task, which applies the task's checks and
 * limits in a fixed order, posts the result to the registered listeners and saves a trigger code.
 * The ready flag gates all event handling and is persisted per appId + clientUserId.
 */
package cn.thinkingdata.strategy.core.task;

import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.strategy.TDStrategy;
import cn.thinkingdata.strategy.core.exp.Experiment;
import cn.thinkingdata.strategy.core.frequency.FrequencyLimit;
import cn.thinkingdata.strategy.core.result.ResultAction;
import cn.thinkingdata.strategy.core.result.ResultDeliveryRunnable;
import cn.thinkingdata.strategy.core.result.ResultDispatcher;
import cn.thinkingdata.strategy.core.result.TDStrategyResult;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;
import cn.thinkingdata.strategy.core.trigger.entity.TriggerEntity;
import cn.thinkingdata.strategy.rules.api.RuleContext;
import cn.thinkingdata.strategy.storage.db.StrategyDatabase;
import cn.thinkingdata.strategy.storage.db.TaskRecord;
import cn.thinkingdata.strategy.utils.Clock;
import cn.thinkingdata.strategy.utils.RuleUtils;
import cn.thinkingdata.strategy.utils.StrategyLog;
import cn.thinkingdata.strategy.utils.StrategySpStore;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public final class TaskManager {

    /**
     * Events seen before loaded became true, each paired with SystemClock.elapsedRealtime at
     * arrival; replayed and cleared once tasks are loaded.
     */
    public final ArrayList<Pair<Long, JSONObject>> pendingEvents;
    /**
     * One manager per app key, filled only through getInstance.
     */
    public static final HashMap<String, TaskManager> instances = new HashMap<>();
    public final String appId;
    /**
     * While false, onTrackEvent drops events without buffering them; set by onConfigUpdate and
     * stop, restored from storage by loadLocalTasks.
     */
    public boolean ready;
    /**
     * Live tasks keyed by taskId; onConfigUpdate keeps only ids whose status is 1.
     */
    public final HashMap<String, Task> tasks;
    /**
     * Ids of tasks that pushed in a mode accepted by isTypeThree; tryTrigger returns at once for
     * these, so such a task pushes at most once per manager.
     */
    public final ArrayList<String> pushedTaskIds;
    /**
     * Once true, events are evaluated immediately instead of buffered.
     */
    public boolean loaded;
    /**
     * Shared by every manager: the elapsedRealtime at which loadLocalTasks last ran past its stop
     * check.
     */
    public static long lastLoadTime;
    public static long lastSyncTime = 0;

    /**
     * Only the "td_strategy" config is handled. The ready flag is kept under appId + clientUserId
     * so that loadLocalTasks can restore it on the next start.
     */
    public final void onConfigUpdate(String templateCode, String clientUserId) {
        String token;
        JSONArray array;
        if (RuleUtils.isStrategyStopped(appId)) return;
        if (!TextUtils.equals(templateCode, "td_strategy")) return;
        ready = true;
        StrategySpStore.getInstance().putBoolean(appId + clientUserId, true);
        token = appId;
        array = TDRemoteConfig.getData(token, templateCode).get("td_strategy_info").arrayValue();
        if (array == null) {
            array = new JSONArray();
        }
        Task task;
        // Snapshot of the stored records taken before the loop; it drives the version comparison
        // and, afterwards, the search for ids the server stopped sending.
        HashMap<String, TaskRecord> map = StrategyDatabase.getInstance().queryTasks(token, clientUserId);
        ArrayList<String> activeTaskIds = new ArrayList<>();
        ArrayList<String> disabledTaskIds = new ArrayList<>();
        ArrayList<String> channelTaskIds = new ArrayList<>();
        int total = array.length();
        for (int i = 0; i < total; i++) {
            JSONObject obj = array.optJSONObject(i);
            if (obj == null) continue;
            String taskId = obj.optString("taskId");
            long version = obj.optLong("currentVersion");
            int status = obj.optInt("status");
            TaskRecord record = new TaskRecord();
            record.appID = token;
            record.clientUDID = clientUserId;
            record.taskID = taskId;
            record.version = version;
            // A status other than 1 blanks the stored rawData, so loadLocalTasks skips the row,
            // and keeps the id out of activeTaskIds, so the task also leaves memory below.
            if (status != 1) {
                disabledTaskIds.add(taskId);
                record.rawData = "";
                StrategyDatabase.getInstance().updateTask(record);
                continue;
            }
            record.rawData = obj.toString();
            TaskRecord oldRecord = map.get(taskId);
            if (oldRecord == null) {
                StrategyDatabase.getInstance().insertTask(record);
            } else if (version >= oldRecord.version) {
                StrategyDatabase.getInstance().updateTask(record);
                // A newer version invalidates the events collected for the old one
                if (version > oldRecord.version) {
                    StrategyDatabase.getInstance().deleteEventsByTask(token, clientUserId, taskId);
                }
            }
            activeTaskIds.add(taskId);
            task = tasks.get(taskId);
            // The in-memory task is rebuilt for an equal or higher version; e.g. current 4,
            // incoming 4 or 5 rebuilds, incoming 3 keeps the existing object.
            if (task == null || version >= task.currentVersion) {
                task = new Task(token, clientUserId, obj);
                tasks.put(taskId, task);
            }
            // Tasks whose push mode passes isTypeTwoOrThree are collected for the channel refresh
            // after the loop.
            if (!RuleUtils.isTypeTwoOrThree(task.pushMode)) continue;
            channelTaskIds.add(taskId);
        }
        // Tasks no longer delivered by the server are removed with their data
        for (String key : map.keySet()) {
            if (activeTaskIds.contains(key)) continue;
            // Disabled ids keep their blanked record and their events and triggers; only ids
            // absent from the array lose all three.
            if (disabledTaskIds.contains(key)) continue;
            StrategyDatabase.getInstance().deleteTasksByTask(token, clientUserId, key);
            StrategyDatabase.getInstance().deleteEventsByTask(token, clientUserId, key);
            StrategyDatabase.getInstance().deleteTaskTriggersByTask(token, clientUserId, key);
        }
        // The iterator's remove is needed because the map cannot be changed inside a for-each over
        // it; an empty array clears every task.
        Iterator<Map.Entry<String, Task>> iterator = tasks.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Task> entry = iterator.next();
            String key = entry.getKey();
            if (activeTaskIds.contains(key)) continue;
            iterator.remove();
        }
        // Must be set before the replay: with loaded still false, onTrackEvent would add to
        // pendingEvents while it is being iterated. Replayed events carry their buffered time so
        // tryTrigger can drop ones past a task's eventTimeout.
        loaded = true;
        if (pendingEvents.size() > 0) {
            for (Pair<Long, JSONObject> pair : pendingEvents) {
                onTrackEvent(pair.second, pair.first);
            }
            pendingEvents.clear();
        }
        // Tasks whose mode passes isTypeThree are evaluated right away with the synthetic
        // "ta_channel_test_event" and a channel context; timestamp 0 skips the timeout check.
        Clock.refreshChannelTasks(token, channelTaskIds);
        for (String taskId : channelTaskIds) {
            task = tasks.get(taskId);
            if (task != null && RuleUtils.isTypeThree(task.pushMode)) {
                RuleContext ruleContext = Clock.buildChannelContext(token);
                tryTrigger(task, "ta_channel_test_event", ruleContext, 0L);
            }
        }
    }

    /**
     * Any failure, including the 3-second wait for the client user id running out, is caught and
     * printed, leaving tasks as far as they were filled.
     */
    public final void loadLocalTasks() {
        String token;
        if (RuleUtils.isStrategyStopped(appId)) return;
        lastLoadTime = SystemClock.elapsedRealtime();
        try {
            // Stored tasks, events and triggers are trimmed before anything is read back.
            StrategyDatabase.getInstance().trimTasks();
            StrategyDatabase.getInstance().trimEvents();
            StrategyDatabase.getInstance().trimTaskTriggers();
            token = appId;
            String clientUserId = ClientUserManager.getInstance(TDStrategy.mContext).getClientUserId(token, Clock.getAccountId(token), Clock.getDeviceId(token)).get(3L, TimeUnit.SECONDS);
            // Restores the flag that onConfigUpdate or stop wrote for this same appId +
            // clientUserId key.
            ready = StrategySpStore.getInstance().getBoolean(token + clientUserId);
            HashMap<String, TaskRecord> map = StrategyDatabase.getInstance().queryTasks(token, clientUserId);
            for (String key : map.keySet()) {
                TaskRecord record = map.get(key);
                // Rows blanked for disabled tasks are skipped.
                if (record == null || TextUtils.isEmpty(record.rawData)) continue;
                Task task = new Task(token, clientUserId, new JSONObject(record.rawData));
                tasks.put(key, task);
            }
            // With no stored task, loaded stays false and events keep buffering until a config
            // update; the replay order matches onConfigUpdate for the same reason.
            if (tasks.size() > 0) {
                loaded = true;
                if (pendingEvents.size() > 0) {
                    for (Pair<Long, JSONObject> pair : pendingEvents) {
                        onTrackEvent(pair.second, pair.first);
                    }
                    pendingEvents.clear();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns silently whenever a check fails; only the limit and experiment interceptions and a
     * built result save the entity, each with its code.
     */
    public final void tryTrigger(Task task, String event, RuleContext ruleContext, long timestamp) {
        int code;
        boolean intercept;
        if (pushedTaskIds.contains(task.taskId)) return;
        TriggerEntity entity = task.triggerEntity;
        // The entity belongs to the task and is reused on every call, so fields from the previous
        // attempt are cleared before any are saved.
        entity.eventName = null;
        entity.ruleId = null;
        entity.extra = null;
        entity.triggerTime = null;
        entity.triggerCode = -1;
        entity.pushMode = task.pushMode;
        if (!task.hasTargetEvent(event)) return;
        intercept = false;
        // Buffered events older than the task's timeout are ignored
        if (timestamp != 0L && SystemClock.elapsedRealtime() - timestamp > task.eventTimeout) {
            intercept = true;
        }
        if (intercept) return;
        // These four checks return without saving the entity.
        if (!task.checkValidity()) return;
        if (!task.checkTriggers(ruleContext)) return;
        if (!task.checkAudience(ruleContext)) return;
        if (!task.checkExperiment()) return;
        FrequencyLimit frequencyLimit = task.frequencyLimit;
        // Interceptions are tried in order: frequency limit (2), sampled-out experiment (8),
        // channel touch limit (3), experiment with push disabled (9); the first match saves its
        // code and ends the attempt. Experiment cases apply only while enabled and not ended.
        if (frequencyLimit != null && frequencyLimit.isLimitReached()) {
            code = 2;
            intercept = true;
            entity.triggerCode = code;
            Clock.saveTriggerEntity(entity);
        } else {
            Experiment experiment = task.experiment;
            if (experiment != null && experiment.enabled && !experiment.ended && experiment.sampledOut) {
                code = 8;
                intercept = true;
                entity.triggerCode = code;
                Clock.saveTriggerEntity(entity);
                StrategyLog.info("Task (" + task.taskId + ") is sampling and elimination");
            } else {
                FrequencyLimit channelTouchLimit = task.channelTouchLimit;
                if (channelTouchLimit != null && channelTouchLimit.isLimitReached()) {
                    code = 3;
                    intercept = true;
                    entity.triggerCode = code;
                    Clock.saveTriggerEntity(entity);
                } else {
                    experiment = task.experiment;
                    if (experiment != null && experiment.enabled && !experiment.ended && !experiment.pushEnabled) {
                        code = 9;
                        intercept = true;
                        entity.triggerCode = code;
                        Clock.saveTriggerEntity(entity);
                        StrategyLog.info("Task (" + task.taskId + ") is skip push");
                    }
                }
            }
        }
        if (intercept) return;
        TDStrategyResult result;
        // With no ResultAction or a null result, nothing is delivered, counted or saved.
        ResultAction action = task.result;
        if (action != null) {
            result = action.buildResult(ruleContext);
        } else {
            result = null;
        }
        if (result != null) {
            StrategyLog.info("Task (" + task.taskId + ") will be pushed soon");
            // Double-checked creation of the shared dispatcher, repeated before the listener check
            // below.
            if (ResultDispatcher.instance == null) {
                synchronized (ResultDispatcher.class) {
                    if (ResultDispatcher.instance == null) {
                        ResultDispatcher.instance = new ResultDispatcher();
                    }
                }
            }
            ResultDispatcher dispatcher = ResultDispatcher.instance;
            // Each non-null listener gets its own runnable posted to the dispatcher's handler, so
            // delivery runs on that handler's thread, not inside tryTrigger.
            synchronized (dispatcher) {
                for (TDStrategyResultListener listener : dispatcher.listeners) {
                    if (listener == null) {
                        continue;
                    }
                    dispatcher.handler.post(new ResultDeliveryRunnable(listener, result));
                }
            }

            if (RuleUtils.isTypeThree(task.pushMode)) {
                pushedTaskIds.add(task.taskId);
            }
            // Trigger time comes from Clock.now rather than the system clock.
            Date date = new Date(Clock.now());
            entity.triggerTime = date;
            FrequencyLimit limit = task.frequencyLimit;
            // Counters advance only after a built result and only for limits that are enabled and
            // have at least one rule; intercepted attempts never count. They advance even when no
            // listener is registered.
            if (limit != null && limit.enabled && limit.rules.size() > 0) {
                limit.recordTrigger();
            }
            FrequencyLimit counter = task.channelTouchLimit;
            if (counter != null && counter.enabled && counter.rules.size() > 0) {
                counter.recordTrigger();
            }
            if (ResultDispatcher.instance == null) {
                synchronized (ResultDispatcher.class) {
                    if (ResultDispatcher.instance == null) {
                        ResultDispatcher.instance = new ResultDispatcher();
                    }
                }
            }
            // 5: no listener registered, 6: delivered to listeners
            if (ResultDispatcher.instance.listeners.isEmpty()) {
                code = 5;
            } else {
                code = 6;
            }
            entity.triggerCode = code;
            Clock.saveTriggerEntity(entity);
        }
    }

    /**
     * timestamp is 0 for live events and the buffered elapsedRealtime when replayed.
     */
    public final void onTrackEvent(JSONObject data, long timestamp) {
        if (RuleUtils.isStrategyStopped(appId)) return;
        if (data == null) return;
        if (!ready) return;
        String type = data.optString("#type");
        String firstCheckId = data.optString("#first_check_id");
        // Only plain track events are evaluated
        if (!(TextUtils.equals(type, "track") && TextUtils.isEmpty(firstCheckId))) return;
        if (!loaded) {
            // At most 20 events are buffered; later ones are dropped until loading completes.
            if (pendingEvents.size() < 20) {
                pendingEvents.add(new Pair<>(SystemClock.elapsedRealtime(), data));
            }
            return;
        }
        String eventName = data.optString("#event_name");
        String[] eventNames = Clock.eventNames;

        // Events named in the first three entries are not evaluated
        for (int index = 0; index < 3; index++) {
            if (eventNames[index].equals(eventName)) {
                return;
            }
        }

        // One context is built per event and shared by all tasks evaluated for it.
        RuleContext ruleContext = RuleUtils.buildRuleContext(data);
        StrategyLog.info("Event received:" + eventName);
        for (String key : tasks.keySet()) {
            Task task = tasks.get(key);
            if (task == null) continue;
            tryTrigger(task, eventName, ruleContext, timestamp);
        }
    }

    /**
     * Registers with StrategyDatabase a listener that hands back this manager.
     */
    public TaskManager(String appId) {
        this.appId = appId;
        pushedTaskIds = new ArrayList<>();
        pendingEvents = new ArrayList<>();
        StrategyDatabase.setListener(new TaskModifyListener() {
            @Override
            public TaskManager getTaskManager() {
                return TaskManager.this;
            }
        });
        tasks = new HashMap<>();
    }

    /**
     * The database listener of a manager: isStale hands the manager whose tasks are to be rebuilt
     * to a TaskRefreshRunnable.
     */
    public interface TaskModifyListener extends StrategyDatabase.DatabaseCallback {
        TaskManager getTaskManager();
    }

    /**
     * The second lookup under the class lock stops two threads that both missed from creating two
     * managers for one key.
     */
    public static TaskManager getInstance(String appKey) {
        HashMap<String, TaskManager> map = instances;
        TaskManager instance = map.get(appKey);
        TaskManager existing;
        TaskManager manager;
        if (instance == null) {
            synchronized (TaskManager.class) {

                existing = map.get(appKey);
                if (existing == null) {
                    instance = new TaskManager(appKey);
                    map.put(appKey, instance);
                } else {
                    instance = existing;
                }
            }
        }

        manager = instance;
        return manager;
    }

    /**
     * Only the memory and the ready flag are reset; stored rows stay, and with ready persisted as
     * false, events are ignored even after the next loadLocalTasks.
     */
    public final void stop(String templateCode, String clientUserId) {
        if (RuleUtils.isStrategyStopped(appId)) return;
        if (!TextUtils.equals(templateCode, "td_strategy")) return;
        tasks.clear();
        ready = false;
        StrategySpStore.getInstance().putBoolean(appId + clientUserId, false);
    }

}
