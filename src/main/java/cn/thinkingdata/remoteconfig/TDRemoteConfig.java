/*
 * Static entry point that keeps one RemoteConfigManager per appId in the shared
 * RemoteConfigManager.instances map and sends each public call to the matching manager. init
 * registers a manager, making the first registered appId the default, and hands an InitializeTask
 * to TaskExecutor. Calling init again for a known appId adds the settings through addTemplate, and
 * re-initializes only when that call reports success. The other methods look up a manager by appId
 * and usually a store by scene name, then act on it. Loading files, fetching and changing custom
 * params go through TaskExecutor, while in-memory defaults, listener registration and getData act
 * on the caller's thread.
 */
package cn.thinkingdata.remoteconfig;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.remoteconfig.core.ConfigFileChecker;
import cn.thinkingdata.remoteconfig.core.ConfigLoadTask;
import cn.thinkingdata.remoteconfig.core.CustomFetchParamsTask;
import cn.thinkingdata.remoteconfig.core.CustomParamRemoveTask;
import cn.thinkingdata.remoteconfig.core.InitializeTask;
import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.core.RemoteConfigStore;
import cn.thinkingdata.remoteconfig.core.TDObject;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.HashMap;

import org.json.JSONObject;

public class TDRemoteConfig {

    /**
     * 初始化 SDK
     *
     * @param context  传入 Android Context 对象
     * @param settings TDRemoteConfigSettings 实例
     */
    public static void init(Context context, TDRemoteConfigSettings settings) {
        // Holding the instances map's lock makes the lookup, the put and the defaultAppId
        // assignment one step, so two concurrent init calls for the same appId cannot both create
        // a manager.
        synchronized (RemoteConfigManager.instances) {
            // 拷贝配置参数
            final TDRemoteConfigSettings copySettings = RemoteConfigUtils.copySettings(settings);
            // A null result from copySettings or a null context ends init without registering
            // anything.
            if (null == copySettings || context == null) {
                return;
            }

            // 根据 appId 获取已经存在的实例
            final RemoteConfigManager instance = RemoteConfigManager.instances.get(copySettings.appId);
            if (instance == null) {
                final RemoteConfigManager newManager = new RemoteConfigManager(context, copySettings);

                // 缓存默认的 appId
                if (TextUtils.isEmpty(RemoteConfigManager.defaultAppId)) {
                    RemoteConfigManager.defaultAppId = copySettings.appId;
                }

                // 缓存 AppId 的实例
                RemoteConfigManager.instances.put(copySettings.appId, newManager);
                // 执行初始化
                TaskExecutor.getInstance().execute(new InitializeTask(newManager, copySettings));
            } else {
                // 如果之前已经初始化过 SDK，那么需要更新配置
                if (instance.config.addTemplate(copySettings)) {
                    // 增加环境成功，重新初始化
                    TaskExecutor.getInstance().execute(new InitializeTask(instance, copySettings));
                }
            }
        }
    }

    /**
     * 初始化 SDK
     *
     * @param context 传入 Android Context 对象
     * @param appId RemoteConfig AppId
     * @param serverUrl RemoteConfig Server 地址
     */
    public static void init(Context context, final String appId, final String serverUrl) {
        // Only appId and serverUrl are set here; every other field keeps its
        // TDRemoteConfigSettings default, including the empty customFetchParams object.
        final TDRemoteConfigSettings settings = new TDRemoteConfigSettings();
        settings.appId = appId;
        settings.serverUrl = serverUrl;
        init(context, settings);
    }

    /**
     * 开启调试日志
     *
     * @param enable 是否开启
     */
    public static void enableLog(final boolean enable) {
        RemoteConfigLogger.debugEnabled = enable;
    }


    /**
     * 设置默认参数
     *
     * @param jsonObject 默认参数集合
     */
    public static void setDefaultValues(final JSONObject jsonObject) {
        // An empty appId is passed on, so the manager is whatever RemoteConfigManager.getInstance
        // returns for "".
        setDefaultValues(jsonObject, "");
    }

    /**
     * 设置默认参数
     *
     * @param jsonObject 默认参数集合
     * @param appId 应用标识
     */
    public static void setDefaultValues(final JSONObject jsonObject, final String appId) {
        final RemoteConfigManager manager = RemoteConfigManager.getInstance(appId);
        if (manager == null) {
            return;
        }

        // Defaults always go to the store for scene "", since these overloads take no scene name.
        final RemoteConfigStore store = manager.config.getTemplate("");
        if (store != null) {
            // 直接在内存中修改，不发送异步任务
            store.applyDefaultParams(jsonObject);
        }
    }

    /**
     * 设置默认参数
     *
     * @param fileName 文件名
     */
    public static void setDefaultValues(final String fileName) {
        setDefaultValues(fileName, "");
    }

    /**
     * 设置默认参数
     *
     * @param fileName 文件名
     * @param appId 应用标识
     */
    public static void setDefaultValues(final String fileName, final String appId) {
        final RemoteConfigManager manager = RemoteConfigManager.getInstance(appId);
        if (manager == null) {
            return;
        }

        // The null fileName check runs only after a manager is found; either failure returns
        // silently.
        if (fileName == null) {
            return;
        }

        final RemoteConfigStore store = manager.config.getTemplate("");
        if (store != null) {
            // Unlike the JSONObject overload, reading the file is handed to ConfigLoadTask on
            // TaskExecutor instead of being done here.
            TaskExecutor.getInstance().execute(new ConfigLoadTask(manager, store, fileName));
        }
    }

    /**
     * 清空所有的默认参数
     */
    public static void clearDefaultValues() {
        clearDefaultValues("");
    }

    /**
     * 清空所有的默认参数
     *
     * @param appId 应用标识
     */
    public static void clearDefaultValues(final String appId) {
        final RemoteConfigManager manager = RemoteConfigManager.getInstance(appId);
        if (manager == null) {
            return;
        }

        final RemoteConfigStore store = manager.config.getTemplate("");
        if (store != null) {
            store.initStorage();

            try {
                // Under configLock the cached config is loaded first, then the in-memory defaults
                // are replaced with an empty object and "{}" is saved under key 1008, so memory
                // and storage both end up with empty defaults.
                synchronized (store.configLock) {
                    store.loadCache();
                    store.defaultParams = new JSONObject();
                    RemoteConfigLogger.logInfo("clear default params success");
                    store.storage.save(1008, "{}");
                }
                // ConfigFileChecker is queued only after the lock is released and the save
                // returned; any exception from the block skips it and is only printed.
                TaskExecutor.getInstance().execute(new ConfigFileChecker(store.center));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 主动拉取服务端配置
     */
    public static void fetch() {
        fetch("", "");
    }

    /**
     * 主动拉取服务端配置
     *
     * @param appId 应用标识
     * @param sceneName 场景名
     */
    public static void fetch(final String appId, final String sceneName) {
        // The manager lookup itself runs inside the task, so an unknown appId is found on the
        // executor and the caller gets no feedback either way.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                final RemoteConfigManager manager = RemoteConfigManager.getInstance(appId);
                if (manager == null) {
                    return;
                }
                manager.fetchConfig(sceneName, 1, true);
            }
        });
    }

    /**
     * 获取当前 SDK version
     *
     */
    public static String getSDKVersion() {
        // Fixed version string returned as is.
        return "1.1.4";
    }


    /**
     * 获取最近一次拉取的数据
     */
    public static TDObject getData() {
        return getData("", "");
    }

    /**
     * 获取最近一次拉取的数据
     *
     * @param appId 应用标识
     * @param sceneName 场景名
     */
    public static TDObject getData(final String appId, final String sceneName) {
        // getData is synchronous; with no manager, the TDObject is built from a null pair.
        final RemoteConfigManager manager = RemoteConfigManager.getInstance(appId);

        Pair<JSONObject, JSONObject> resp = null;
        if (manager != null) {
            resp = manager.loadLocalConfig(sceneName);
        }

        return new TDObject(resp);
    }

    public static void setCustomFetchParams(final JSONObject properties) {
        setCustomFetchParams(properties, "", "");
    }

    public static void setCustomFetchParams(final JSONObject properties, final String appId, final String sceneName) {
        final RemoteConfigManager manager = RemoteConfigManager.getInstance(appId);
        if (manager == null) {
            return;
        }

        // Custom fetch params are per scene: the store is chosen by sceneName, unlike the
        // default-value methods, which always use "".
        final RemoteConfigStore store = manager.config.getTemplate(sceneName);
        if (store != null) {
            TaskExecutor.getInstance().execute(new CustomFetchParamsTask(store, properties));
        }
    }

    public static void removeCustomFetchParam(final String key) {
        removeCustomFetchParam(key, "", "");
    }

    public static void removeCustomFetchParam(final String key, final String appId, final String sceneName) {
        final RemoteConfigManager manager = RemoteConfigManager.getInstance(appId);
        if (manager == null) {
            return;
        }

        final RemoteConfigStore store = manager.config.getTemplate(sceneName);
        if (store != null) {
            // Removal of a single key is queued on TaskExecutor like setting params, so the two
            // are handed over in call order.
            TaskExecutor.getInstance().execute(new CustomParamRemoveTask(store, key));
        }
    }


    /**
     * 增加配置文件拉取数据的监听
     *
     * @param listener 监听实例
     */
    public static void addConfigFetchListener(final OnConfigFetchListener listener) {
        // Listeners can only be added to the manager returned for "" and its "" store; there is no
        // appId or scene overload.
        final RemoteConfigManager manager = RemoteConfigManager.getInstance("");
        if (manager == null) {
            return;
        }

        final RemoteConfigStore store = manager.config.getTemplate("");
        if (store == null || listener == null) {
            return;
        }
        // Adding inside a block synchronized on fetchListeners keeps the add from overlapping
        // other code that synchronizes on the same list.
        synchronized (store.fetchListeners) {
            store.fetchListeners.add(listener);
        }
    }

    /**
     * 配置文件拉取数据成功回调
     */
    public interface OnConfigFetchListener {

        /**
         * 拉取成功回调
         *
         * @param result 拉取的配置文件内容
         */
        void onFetchSuccess(JSONObject result);
    }
}
