/*
 * Fetches remote configuration per app id and serves the locally cached result. Managers live in a
 * shared static map keyed by app id and rely on their ConfigCenter for user ids, templates,
 * storage and the base URL. fetchConfig gathers the user identity, including an unexpired stored
 * user id, and hands a request body to requestConfig. requestConfig signs and posts that body,
 * applies a success through the template's RemoteConfigStore and, on failure, retries, leaves
 * debug mode or drops the template from ConfigScheduler by error code. loadLocalConfig reads the
 * template's cached and default values under its lock.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import cn.thinkingdata.core.network.Request;
import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.core.preset.TDPresetModel;
import cn.thinkingdata.core.receiver.TDAnalyticsObservable;
import cn.thinkingdata.core.receiver.TDNetWorkObservable;
import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.FetchResponse;
import cn.thinkingdata.remoteconfig.receiver.RemoteConfigObserver;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.task.ConfigScheduler;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.user.UserRecord;
import cn.thinkingdata.remoteconfig.utils.JsonMergeUtils;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigAnalytics;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * One manager per app id, kept in the static instances map, each owning its ConfigCenter, its
 * application context and the template codes queued while offline.
 */
public final class RemoteConfigManager {
    public final ConfigCenter config;
    public final Context context;
    /**
     * Template codes held back for a later fetch; getPendingTemplateCodes returns this list
     * itself, so callers change it in place.
     */
    public final ArrayList<String> pendingTemplateCodes;
    /**
     * Set on the first registerNetworkObserver call so the network observer is added only once per
     * manager.
     */
    public boolean observerRegistered = false;

    public static final HashMap<String, RemoteConfigManager> instances = new HashMap<>();
    public static String defaultAppId;

    /**
     * A null or empty appId falls back to defaultAppId; the result is null when no manager is
     * stored under that key.
     */
    public static RemoteConfigManager getInstance(String appId) {
        synchronized (instances) {
            if (TextUtils.isEmpty(appId)) {
                return instances.get(defaultAppId);
            } else {
                return instances.get(appId);
            }
        }
    }

    static {
        // Runs once when the class loads, so one RemoteConfigObserver is registered however many
        // managers exist.
        TDAnalyticsObservable.getInstance().registerObserver(new RemoteConfigObserver());
    }

    public static ConfigCenter getConfig(RemoteConfigManager instance) {
        return instance.config;
    }

    public static ArrayList<String> getPendingTemplateCodes(RemoteConfigManager instance) {
        return instance.pendingTemplateCodes;
    }

    public static void scheduleFetch(RemoteConfigManager instance) {
        TaskExecutor.getInstance().execute(new PendingFetchTask(instance));
    }

    public static void registerNetworkObserver(RemoteConfigManager instance) {
        if (!instance.observerRegistered) {
            instance.observerRegistered = true;
            TDNetWorkObservable.getInstance(instance.context)
                    .addNetWorkObserver(new NetworkRecoveryHandler(instance));
        }
    }


    public RemoteConfigManager(Context context, TDRemoteConfigSettings remoteConfigSettings) {
        // Holding the application context lets the manager and its ConfigCenter outlive the
        // component that created them.
        this.context = context.getApplicationContext();
        this.config = new ConfigCenter(this.context, remoteConfigSettings);
        this.pendingTemplateCodes = new ArrayList<>();
    }


    /**
     * Builds a UserRecord from the account id, distinct id, client user id and stored user id,
     * builds the request body for the template and passes it on; leftRetryCount and isManual go
     * through unchanged.
     */
    public final void fetchConfig(String templateCode, int leftRetryCount, boolean isManual) {

        // Nothing is sent while SystemConfigManager reports this app id as stopped.
        if (SystemConfigManager.getInstance().isRCCStop(config.appId)) {
            return;
        }

        String accountId = config.getLoginId();
        String distinctId = config.getDistinctId();
        String clientUserId = config.userId;
        String localUserId = "";
        AbstractStoragePlugin storage = config.storage;

        if (storage != null) {
            // Key 1007 holds the stored user id's expiry in epoch seconds; -1 means no id is kept.
            long expirationTime = (long) storage.get(1007);
            if (expirationTime != -1L) { //userId上传过
                // Example: an expiry of 1000 and a current time of 1001 s clears both keys, so the
                // request goes out with an empty local user id.
                if (System.currentTimeMillis() / 1000 > expirationTime) {//userId过期
                    if (config.storage != null) {
                        config.storage.save(1010, "");
                        config.storage.save(1007, -1L);
                    }
                    RemoteConfigLogger.logInfo("local userId has expired and has been cleared");
                } else {
                    // Only an unexpired stored id is sent; in every other case localUserId stays
                    // empty.
                    localUserId = config.storage.get(1010);
                }
            }
        }
        UserRecord userRecord = new UserRecord(accountId, distinctId, clientUserId, localUserId);
        JSONObject requestParams = RemoteConfigUtils.buildRequestParams(context, config.appId, config.getTemplate(templateCode), userRecord);
        this.requestConfig(templateCode, leftRetryCount, requestParams, isManual);
    }

    public final Pair<JSONObject, JSONObject> loadLocalConfig(String templateCode) {

        RemoteConfigStore template = config.getTemplate(templateCode);
        // An unknown template yields two empty objects, never null.
        if (template == null) {
            return new Pair<>(new JSONObject(), new JSONObject());
        }

        // loadCache reads from storage, so storage must exist first.
        template.initStorage();

        JSONObject configParams = new JSONObject();
        JSONObject defaultParams = new JSONObject();
        Pair<JSONObject, JSONObject> finalResult = new Pair<>(configParams, defaultParams);

        try {
            // handleFetchResult takes the same lock when it replaces configCache, so this read
            // never sees a half-filled cache.
            synchronized (template.configLock) {
                template.loadCache();
                boolean cacheValid;
                if (!TextUtils.equals(template.activationStrategy, "next")) {
                    long curTime = System.currentTimeMillis() / 1000;
                    boolean expired = curTime > template.expirationTime;
                    if (expired) {
                        RemoteConfigLogger.logInfo("remote config is expired");
                    }
                    // Outside the "next" strategy the cache counts only when an expiry is set and
                    // not passed: expirationTime 0, or now 1001 against 1000, drops it; now 1000
                    // against 1000 keeps it.
                    cacheValid = !(template.expirationTime == 0 || expired);
                } else {
                    cacheValid = true;
                }

                if (cacheValid) {//有效
                    JsonMergeUtils.merge(template.configCache, configParams);
                }

                JsonMergeUtils.merge(template.defaultParams, defaultParams);
            }
        } catch (Exception e) {
        }
        return finalResult;
    }

    /**
     * Runs the HTTP call synchronously and, for retryable codes, sleeps and calls itself, so the
     * caller is blocked through every retry.
     */
    public final void requestConfig(String templateCode, int retryCount, JSONObject params, boolean isManual) {

        final RemoteConfigStore template = config.getTemplate(templateCode);
        if (template == null) return;

        // Counted before the frequency check, so blocked manual calls and retries also raise
        // fetchCount.
        template.incrementFetchCount();
        if (isManual) {
            // Only manual fetches are throttled; when checkFetchFrequency refuses, it schedules
            // the delayed retry itself.
            if (template.checkFetchFrequency()) {
                return;
            }
        }
        TEHttpClient httpClient;
        try {
            httpClient = new TEHttpClient.Builder().readTimeout(30000)
                    .connectTimeout(30000).build();
            String jsonParams = params.toString();
            long timestamp = RemoteConfigAnalytics.getServerTimeMillis();
            String timestampText = "" + timestamp;
            // The signature covers the timestamp text and the exact JSON body, so the timestamp
            // header and posted string must be the same values that were signed.
            String sign = RemoteConfigUtils.sha256Sign(timestampText, jsonParams);

            RemoteConfigLogger.logInfo(String.format("fetch config start with appId = %s，template = %s，params = %s", config.getAppId(), templateCode, params.toString(4)));
            Request request = new Request.Builder()
                    .url(config.getBaseUrl(templateCode))
                    .addHeader("sign", sign)
                    .addHeader("Content-Type", "application/json")
                    .addHeader("Connection", "close")
                    .addHeader("device_id", TDPresetModel.getInstance(context).getDeviceId())
                    .addHeader("template_code", template.getTemplateCode())
                    .addHeader("timestamp", timestampText)
                    .addHeader("appid", config.getAppId())
                    .post(jsonParams)
                    .build();

            FetchResponse fetch = RemoteConfigUtils.parseResponse(httpClient.newCall(request).execute(), config.getAppId());
            if (fetch.code == 0) {//请求成功
                RemoteConfigLogger.logInfo(String.format("get remote config success = %s", fetch.data.toString(4)));
                config.saveLocalUser(fetch);
                //配置生效
                template.handleFetchResult(fetch);

            } else {//请求失败
                RemoteConfigLogger.logError(String.format("get remote config fail with reason %s", fetch.msg));
                int code = fetch.code;
                // Codes -1 to -99 may report a debug-mode failure, and the template is removed
                // from ConfigScheduler.
                if (code < 0 && code > -100) {
                    template.reportDebugFailure(code);
                    ConfigScheduler.getInstance().removeConfig(config.getAppId(), template.settings.templateCode);
                } else if (code <= -100 && code >= -200 || code == -201) {
                    if ((retryCount - 1) > 0) {//3秒后重试
                        RemoteConfigLogger.logInfo("retry fetch after 3 seconds");
                        Thread.sleep(3000L);
                        requestConfig(templateCode, retryCount - 1, params, isManual);
                    }
                } else if (code == -202 || code == -203) {
                    template.exitDebugMode();
                } else if (code >= 500 && code < 600 || code == -10001 || code == -10002) {
                    // no further action for these codes
                } else {//其他错误
                    // Any other code, including positive ones outside 500 to 599, drops the
                    // template from the scheduler.
                    ConfigScheduler.getInstance().removeConfig(config.getAppId(), template.settings.templateCode);
                }
            }
        } catch (Exception e) {
            RemoteConfigLogger.logError(e);
        }
    }
}
