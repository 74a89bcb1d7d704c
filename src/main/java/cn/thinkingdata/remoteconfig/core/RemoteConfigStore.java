/*
 * Holds one template's settings, its saved and in-memory remote values, its defaults and its fetch
 * throttling state. Storage is created lazily by initStorage and read by loadCache, which fills
 * defaultParams and configCache from saved JSON only while they are null. handleFetchResult saves
 * each successful response and resets the per-minute counter. For the "immediately" strategy it
 * also swaps configCache under configLock and notifies observers and fetch listeners. The debug
 * methods switch the endpoint, move the template between ConfigScheduler lists and track pull
 * results.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.os.Message;
import android.text.TextUtils;

import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.FetchResponse;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.sp.RemoteConfigStorage;
import cn.thinkingdata.remoteconfig.task.ConfigRequest;
import cn.thinkingdata.remoteconfig.task.ConfigScheduler;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.utils.JsonMergeUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigAnalytics;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class RemoteConfigStore {
    /**
     * Static, so once one debug failure is tracked, no later failure is tracked for any template
     * or app in the process.
     */
    public static boolean warnedOnce;
    public final Context context;
    public final ConfigCenter center;

    /**
     * Guards only the creation of storage in initStorage.
     */
    public final Object storageLock = new Object();

    //设置类信息
    public final TDRemoteConfigSettings settings;
    /**
     * Volatile so the unlocked null check in initStorage sees a fully built storage.
     */
    public volatile RemoteConfigStorage storage;
    public final HashMap<String, Object> params = new HashMap<>();
    public String baseUrl;
    public final ArrayList<TDRemoteConfig.OnConfigFetchListener> fetchListeners;


    //远程配置信息
    public String activationStrategy;
    public JSONObject defaultParams;
    /**
     * Used only as a monitor around loading, merging and replacing configCache and defaultParams.
     */
    public final JSONObject configLock = new JSONObject();
    public JSONObject configCache;
    /**
     * Absolute expiry in epoch seconds; 0 until a saved cache holding one is loaded or a fetch
     * succeeds.
     */
    public long expirationTime;
    public int fetchCount;
    /**
     * Epoch minute of the last successful fetch, compared with the current minute by the throttle.
     */
    public long lastFetchMinute;
    public long serverTimestamp;
    public String lastMd5;

    /**
     * Only debug-mode failures are tracked.
     */
    public final void reportDebugFailure(int errorCode) {
        boolean isDebug = settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        if (!isDebug) {
            return;
        }
        if (warnedOnce) {
            return;
        }

        warnedOnce = true;

        RemoteConfigAnalytics.trackPullFailure(settings.appId, errorCode);
    }

    /**
     * In debug mode only: switches to normal mode, rebuilds baseUrl for the normal endpoint and
     * moves a request for this template from ConfigScheduler's debug list to its normal list.
     */
    public final void exitDebugMode() {
        if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
            settings.mode = TDRemoteConfigSettings.TDRemoteConfigMode.NORMAL;
            buildBaseUrl();

            // move the template from the debug queue to the normal queue
            ConfigScheduler configScheduler = ConfigScheduler.getInstance();
            ConfigRequest request = new ConfigRequest(settings.appId, settings.templateCode);

            configScheduler.debugConfigs.remove(request);
            // Message 2 is cancelled once no debug request remains.
            if (configScheduler.debugConfigs.size() == 0) {
                configScheduler.timerHandler.removeMessages(2);
            }

            // The request is added once, and message 1 is posted after 30 s only if none is
            // pending, so repeated exits never stack timers.
            if (!configScheduler.normalConfigs.contains(request)) {
                request.debug = false;
                configScheduler.normalConfigs.add(request);
                if (!configScheduler.timerHandler.hasMessages(1)) {
                    configScheduler.timerHandler.sendEmptyMessageDelayed(1, 30000);
                }
            }
        }
    }

    public final void incrementFetchCount() {

        // Debug calls are neither counted nor throttled.
        boolean isDebug = settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        if (isDebug) {//debug模式无频控
            return;
        }

        fetchCount++;
    }

    /**
     * Returns true to block a fetch when the current epoch minute equals lastFetchMinute and
     * fetchCount exceeds 3, and then posts message 3 with this template's request after 60 s.
     * Example: a success in minute 100 sets fetchCount to 1; later calls in minute 100 raise it to
     * 2, 3 and 4, and the one reaching 4 is blocked.
     */
    public final boolean checkFetchFrequency() {
        boolean isDebug = settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
        if (isDebug) {//debug模式无频控
            return false;
        }

        long fetchTimeMinute = System.currentTimeMillis() / 1000 / 60;
        // In a new minute nothing blocks; only handleFetchResult resets the count.
        if (fetchTimeMinute != lastFetchMinute) {
            return false;
        } else if (fetchCount > 3) {
            RemoteConfigLogger.logInfo("fetch config too frequently , try again 60s later");
            // retry this template after 60 seconds
            ConfigScheduler configScheduler = ConfigScheduler.getInstance();
            ConfigRequest request = new ConfigRequest(settings.appId, settings.templateCode);
            Message message = Message.obtain();
            message.what = 3;
            message.obj = request;
            configScheduler.timerHandler.sendMessageDelayed(message, 60000L);
            return true;
        } else {
            return false;
        }
    }

    public RemoteConfigStore(Context context, TDRemoteConfigSettings settings, ConfigCenter center) {

        this.fetchCount = 0;
        this.serverTimestamp = 0;
        this.context = context;
        this.settings = settings;
        this.center = center;
        this.fetchListeners = new ArrayList<>();
    }

    /**
     * Double-checked: the lock is taken only while storage is still null.
     */
    public final void initStorage() {
        if (storage == null) {
            synchronized (storageLock) {
                if (storage == null) {
                    storage = new RemoteConfigStorage(context, settings.appId, settings.templateCode);
                }
            }
        }
    }

    /**
     * Merges the given defaults into the loaded ones and saves the normalized result under key
     * 1008, which loadCache reads back as "config" and "type" members; a ConfigFileChecker then
     * runs on the TaskExecutor.
     */
    public final void applyDefaultParams(JSONObject defaultParams) {

        initStorage();

        try {
            synchronized (configLock) {
                loadCache();
                JsonMergeUtils.merge(defaultParams, this.defaultParams);
                RemoteConfigLogger.logError(String.format("set default params success , final result is %s", this.defaultParams.toString(4)));
                JSONObject object = JsonMergeUtils.normalize(this.defaultParams);
                storage.save(1008, object.toString());
            }

            ConfigCenter configCenter = center;

            TaskExecutor.getInstance().execute(new ConfigFileChecker(configCenter));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * A response without data changes nothing.
     */
    public final void handleFetchResult(FetchResponse fetchResponse) {

        if (fetchResponse.data != null) {
            boolean isDebug = settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG;
            // A success in a new minute resets fetchCount to 1, so throttling counts from this
            // success.
            if (!isDebug) {//普通模式需要进行频控
                long minute = System.currentTimeMillis() / 1000 / 60;
                if (minute != lastFetchMinute) {
                    fetchCount = 1;
                }
                lastFetchMinute = minute;
            }
            serverTimestamp = fetchResponse.timestamp;
            // Without storage the response is dropped after only serverTimestamp has been updated.
            if (storage == null) return;
            storage.save(1001, fetchResponse.timestamp);

            final JSONObject config = fetchResponse.data.optJSONObject("config");
            JSONObject type = fetchResponse.data.optJSONObject("type");
            long expirationPeriod = 0;
            JSONObject templateInfo = fetchResponse.data.optJSONObject("templateInfo");

            if (templateInfo != null) {

                activationStrategy = templateInfo.optString("activationStrategy");
                expirationPeriod = templateInfo.optLong("expirationPeriod");
            }
            // A missing or non-positive period defaults to 43200 s, making expirationTime now plus
            // 12 hours.
            if (expirationPeriod <= 0) expirationPeriod = 12 * 60 * 60;

            expirationTime = System.currentTimeMillis() / 1000 + expirationPeriod;

            JSONObject cachedObject = new JSONObject();
            try {
                cachedObject.put("config", config);
                cachedObject.put("type", type);
                // The absolute expiry goes under the "expirationPeriod" key; loadCache reads it
                // back into expirationTime.
                cachedObject.put("expirationPeriod", expirationTime);
                // Saved for every strategy; with other strategies it reaches configCache only
                // through loadCache, which reloads only while configCache is null.
                storage.save(1002, cachedObject.toString());

                ConfigCenter configCenter = center;

                TaskExecutor.getInstance().execute(new ConfigFileChecker(configCenter));

            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Pull success is tracked only for the "default" template in debug mode and only when
            // the md5 differs from the last one; a missing templateInfo counts as an empty md5.
            if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG
                    && TextUtils.equals(settings.templateCode, "default")) {

                String md5 = "";
                if (templateInfo != null) {
                    md5 = templateInfo.optString("md5");
                }

                if (!TextUtils.equals(lastMd5, md5)) {
                    RemoteConfigAnalytics.trackPullSuccess(settings.appId, config);
                    lastMd5 = md5;
                }
            }
            if (TextUtils.equals(activationStrategy, "immediately")) {//立即生效

                // Types are applied before config is copied into a fresh configCache under
                // configLock, so readers see either the old values or the new ones.
                JsonMergeUtils.applyTypes(config, type);
                synchronized (configLock) {
                    configCache = new JSONObject();
                    try {
                        if (null != config) {
                            JsonMergeUtils.merge(config, configCache);
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                TDRemoteConfigObservable.getInstance().notifyOnConfigApplySuccess(settings.appId, settings.templateCode, center.userId);

                // Listeners receive only the "#strategy_status_map" object, under
                // "strategy_status_map", not the whole config.
                final JSONObject strategyObj = new JSONObject();
                try {
                    if(null != config) {
                        strategyObj.put("strategy_status_map", config.optJSONObject("#strategy_status_map"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // Listeners run on the fetching thread while fetchListeners is locked.
                synchronized (fetchListeners) {
                    for (TDRemoteConfig.OnConfigFetchListener listener : fetchListeners) {
                        listener.onFetchSuccess(strategyObj);
                    }
                }
            }
        }
    }

    public final HashMap<String, Object> getParams() {
        return params;
    }

    /**
     * The "default" template is sent as an empty template code.
     */
    public final String getTemplateCode() {
        if (TextUtils.equals(settings.templateCode, "default")) {
            return "";
        } else {
            return settings.templateCode;
        }
    }

    /**
     * Each half loads once, while its field is null; a parse failure leaves an empty object that
     * is not retried. Storage must already exist, which both callers ensure through initStorage.
     */
    public final void loadCache() {
        if (defaultParams == null) {
            defaultParams = new JSONObject();
            String cacheDefault = storage.get(1008);
            try {
                JSONObject cacheDefaultJson = new JSONObject(cacheDefault);
                JSONObject defaultConfig = cacheDefaultJson.optJSONObject("config");
                JSONObject defaultType = cacheDefaultJson.optJSONObject("type");
                JsonMergeUtils.applyTypes(defaultConfig, defaultType);
                if (null != defaultConfig) {
                    JsonMergeUtils.merge(defaultConfig, defaultParams);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        if (configCache == null) {
            configCache = new JSONObject();
            String cache = storage.get(1002);
            try {
                JSONObject cacheJson = new JSONObject(cache);
                JSONObject config = cacheJson.optJSONObject("config");
                JSONObject type = cacheJson.optJSONObject("type");
                expirationTime = cacheJson.optLong("expirationPeriod");
                JsonMergeUtils.applyTypes(config, type);
                if (null != config) {
                    JsonMergeUtils.merge(config, configCache);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Keeps the scheme, the host and, when serverUrl names one, the port, then appends the debug
     * or get path by mode; a malformed URL leaves baseUrl unchanged.
     */
    public final void buildBaseUrl() {
        try {
            URL url = new URL(settings.serverUrl);
            this.baseUrl = new StringBuilder()
                    .append(url.getProtocol())
                    .append("://")
                    .append(url.getHost())
                    .append(url.getPort() > 0 ? ":" + url.getPort() : "").toString();

            if (settings.mode == TDRemoteConfigSettings.TDRemoteConfigMode.DEBUG) {
                this.baseUrl = this.baseUrl + "/v1/remote-config/debug";
            } else {
                this.baseUrl = this.baseUrl + "/v1/remote-config/get";
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }
}
