/*
 * Public entry point of the strategy module. init checks its arguments on the caller's thread,
 * then on the TaskExecutor it starts remote config with the "td_strategy" template, prepares
 * storage and logging, loads the app's stored tasks and finally sets isHasInit. Client-param calls
 * are queued on the same executor and do nothing until that flag is set. Client params live in the
 * ClientValueCache singleton and are written to StrategySpStore under "td_client_value" after
 * every change. Trigger results reach the single listener held by ResultDispatcher.
 */
package cn.thinkingdata.strategy;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.strategy.core.result.ResultDispatcher;
import cn.thinkingdata.strategy.core.result.TDStrategyResultListener;
import cn.thinkingdata.strategy.core.task.TaskManager;
import cn.thinkingdata.strategy.receiver.StrategyAnalyticsReceiver;
import cn.thinkingdata.strategy.receiver.StrategyRemoteConfigReceiver;
import cn.thinkingdata.strategy.task.ClientValueCache;
import cn.thinkingdata.strategy.task.TaskExecutor;
import cn.thinkingdata.strategy.utils.JsonDeepCopy;
import cn.thinkingdata.strategy.utils.StrategyLog;
import cn.thinkingdata.strategy.utils.StrategySpStore;

import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * TDStrategy SDK 入口类
 */
public class TDStrategy {

    /**
     * Application context stored by init, set on the caller's thread before the background task
     * runs.
     */
    public static Context mContext = null;
    /**
     * Set only at the end of a completed init task, so a stopped init, or one that threw, leaves
     * client-param calls doing nothing.
     */
    private static boolean isHasInit = false;

    public enum TDStrategyMode {
        NORMAL,
        DEBUG
    }

    // 注册观察接收类
    static {
        // Runs once when the class is first loaded, so the receivers are registered even before
        // init is called.
        TDAnalyticsObservable.getInstance().registerObserver(new StrategyAnalyticsReceiver());
        TDRemoteConfigObservable.getInstance().addObserver(new StrategyRemoteConfigReceiver());
    }

    /**
     * 设置策略监听
     */
    public static void setTriggerListener(TDStrategyResultListener strategyResultListener) {
        // Creates the dispatcher with double-checked locking on the class, then holds the
        // dispatcher's own lock while swapping the listener.
        if (ResultDispatcher.instance == null) {
            synchronized (ResultDispatcher.class) {
                if (ResultDispatcher.instance == null) {
                    ResultDispatcher.instance = new ResultDispatcher();
                }
            }
        }
        ResultDispatcher dispatcher = ResultDispatcher.instance;
        synchronized (dispatcher) {
            // a new listener replaces the one set before
            dispatcher.listeners.clear();
            dispatcher.listeners.add(strategyResultListener);
        }
    }

    /**
     * 添加自定义用户属性
     */
    public static void addClientParams(final JSONObject params) {
        // Runs asynchronously, so the caller's params object is read when the task runs, not when
        // this method is called, and changes made in between are included.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!isHasInit) {
                    return;
                }
                if (ClientValueCache.instance == null) {
                    ClientValueCache.instance = new ClientValueCache();
                }
                ClientValueCache cache = ClientValueCache.instance;
                if (params != null) {
                    // The cache is loaded lazily from preferences on first use. Missing
                    // preferences or a missing key give "{}", and stored text that fails to parse
                    // gives an empty object.
                    if (cache.clientValues == null) {
                        try {
                            SharedPreferences preferences = StrategySpStore.getInstance().sharedPreferences;
                            cache.clientValues = new JSONObject(preferences != null ? preferences.getString("td_client_value", "{}") : "{}");
                        } catch (JSONException e) {
                            cache.clientValues = new JSONObject();
                        }
                    }
                    try {
                        JSONObject clientValues = cache.clientValues;
                        Iterator<String> iterator = params.keys();
                        while (iterator.hasNext()) {
                            String key = iterator.next();
                            Object value = params.get(key);
                            // Nested arrays and objects are replaced by JsonDeepCopy results
                            // before storing; other values are put as they are. Existing keys are
                            // overwritten: stored {"a":1} merged with {"a":2,"b":3} gives
                            // {"a":2,"b":3}.
                            if (value instanceof JSONArray) {
                                value = JsonDeepCopy.copyArray((JSONArray) value);
                            } else if (value instanceof JSONObject) {
                                value = JsonDeepCopy.copyObject((JSONObject) value);
                            }
                            clientValues.put(key, value);
                        }
                        // The whole cache is rewritten on each call, not just the changed keys.
                        StrategySpStore.getInstance().putString("td_client_value", cache.clientValues.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    /**
     * 删除指定用户属性
     */
    public static void removeClientParam(final String key) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                if (!isHasInit) {
                    return;
                }
                if (ClientValueCache.instance == null) {
                    ClientValueCache.instance = new ClientValueCache();
                }
                ClientValueCache cache = ClientValueCache.instance;
                // A null key does nothing; removing an absent key still rewrites the stored cache
                // unchanged.
                if (key != null) {
                    if (cache.clientValues == null) {
                        try {
                            SharedPreferences preferences = StrategySpStore.getInstance().sharedPreferences;
                            cache.clientValues = new JSONObject(preferences != null ? preferences.getString("td_client_value", "{}") : "{}");
                        } catch (JSONException e) {
                            cache.clientValues = new JSONObject();
                        }
                    }
                    cache.clientValues.remove(key);
                    StrategySpStore.getInstance().putString("td_client_value", cache.clientValues.toString());
                }
            }
        });
    }

    /**
     * 设置日志开关
     */
    public static void enableLog(final boolean enable) {
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // The call is ignored while StrategyLog.isLogPropEnabled returns true, so that
                // setting takes precedence over this one.
                if (!StrategyLog.isLogPropEnabled()) {
                    StrategyLog.debugEnabled = enable;
                }
            }
        });
    }

    public static void init(Context context, String appId, String serverUrl) {
        // Convenience form that builds settings from the app id and server URL with the
        // TDStrategySettings constructor's defaults.
        init(context, new TDStrategySettings(appId, serverUrl));
    }

    public static void init(final Context context, final TDStrategySettings settings) {

        // Null or incomplete settings are dropped silently, with no log.
        if (context == null || settings == null) {
            return;
        }

        if (TextUtils.isEmpty(settings.appId) || TextUtils.isEmpty(settings.serverUrl)) {
            return;
        }

        mContext = context.getApplicationContext();

        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                // When the system config reports the strategy as stopped for this app, init ends
                // here: remote config is not started and isHasInit stays false.
                boolean isStop = SystemConfigManager.getInstance().isStrategyStop(settings.appId, "1.1.4");
                if (isStop) {
                    return;
                }
                TDRemoteConfigSettings configSettings = new TDRemoteConfigSettings();

                configSettings.appId = settings.appId;
                configSettings.serverUrl = settings.serverUrl;
                configSettings.templateCode = "td_strategy";
                // Only DEBUG maps to the remote-config DEBUG mode; every other mode becomes
                // NORMAL.
                configSettings.mode = settings.mode == TDStrategyMode.DEBUG ? TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG : TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
                TDRemoteConfig.init(context, configSettings);

                // Storage and the log flag are set up only on the first completed init; later
                // inits for other app ids reuse them.
                if (!isHasInit) {
                    StrategySpStore.getInstance().init(mContext);
                    StrategyLog.refreshDebugFlag();
                }

                // Local tasks are loaded only when TaskManager.instances holds no entry yet for
                // this appId.
                if (!TaskManager.instances.containsKey(settings.appId)) {
                    TaskManager.getInstance(settings.appId).loadLocalTasks();
                }

                isHasInit = true;
                StrategyLog.info("TDStrategy SDK init success with appId = " + settings.appId + " and version = 1.1.4");
            }
        });
    }
}
