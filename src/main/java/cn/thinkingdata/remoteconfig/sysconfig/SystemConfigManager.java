/*
 * Keeps per-app switches that can stop the remote-config client or the strategy client.
 * loadLocalConfig first parses JSON cached in preferences, then fetches fresh JSON from the server
 * host. That reply is cached and parsed the same way, and it replaces entries of the same app and
 * type. The list in memory is guarded by configLock, and isRCCStop and isStrategyStop read it.
 * Once any entry exists for an app, later loadLocalConfig calls return early.
 */
package cn.thinkingdata.remoteconfig.sysconfig;

import android.content.SharedPreferences;
import android.text.TextUtils;

import cn.thinkingdata.core.network.Request;
import cn.thinkingdata.core.network.TDNetResponse;
import cn.thinkingdata.core.network.TEHttpCallback;
import cn.thinkingdata.core.network.TEHttpClient;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigStorage;

import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SystemConfigManager {

    /**
     * volatile lets the double-checked locking in getInstance see a fully built instance.
     */
    private static volatile SystemConfigManager instance;
    /**
     * Guards every read and write of systemConfigs, which both callers and the HTTP callback
     * touch.
     */
    private final Object configLock = new Object();
    private final List<SystemConfig> systemConfigs = new ArrayList<>();

    public void loadLocalConfig(final String appKey, String baseUrl) {
        // Skips cache and network once any entry for this app is in memory. If the earlier parse
        // added nothing, for example from "{}", the next call loads again.
        if (isFindAppIdConfig(appKey)) {
            return;
        }
        String key = "td_system_config_" + appKey;
        SharedPreferences preferences = RemoteConfigStorage.getInstance().preferences;
        // With no preferences or no stored value the parse gets "{}", which adds no entries.
        String systemConfig = preferences != null ? preferences.getString(key, "{}") : "{}";
        parseSystemConfig(appKey, systemConfig);
        // The remote fetch runs even after a cached config was parsed.
        loadRemoteSystemConfig(appKey, baseUrl);
    }

    private SystemConfigManager() {
    }

    public static SystemConfigManager getInstance() {
        if (instance == null) {
            synchronized (SystemConfigManager.class) {
                if (instance == null) {
                    instance = new SystemConfigManager();
                }
            }
        }
        return instance;
    }

    // Only the first config matching the app and type is considered.
    private boolean isStop(String appKey, String type, String version) {
        synchronized (configLock) {
            for (SystemConfig config : systemConfigs) {
                if (TextUtils.equals(appKey, config.appId)
                        && TextUtils.equals(type, config.type)) {
                    if (config.disabled) {
                        return true;
                    }
                    // A disabled entry stops every version; otherwise only the listed versions
                    // stop. With the list ["1.1.4"] and version "1.1.4" the result is true, and
                    // with no list it is false.
                    return config.disabledVersions != null && config.disabledVersions.contains(version);
                }
            }
        }
        // No entry for the app and type means nothing is stopped.
        return false;
    }

    /**
     * Each top-level key is a feature type, and its object may hold "disabled" and
     * "disabled_version_list". For example, {"rcc_client":{"disabled":true}} yields one entry with
     * type rcc_client and disabled true. Values that are not objects are skipped. Malformed JSON
     * throws in the constructor, so it adds nothing.
     */
    private void parseSystemConfig(String appId, String systemConfig) {
        try {
            JSONObject jsonObject = new JSONObject(systemConfig);
            Iterator<String> iterator = jsonObject.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                JSONObject value = jsonObject.optJSONObject(key);
                if (value == null) {
                    continue;
                }
                SystemConfig config = new SystemConfig();
                config.appId = appId;
                config.type = key;
                // optBoolean gives false when "disabled" is missing or not a boolean.
                config.disabled = value.optBoolean("disabled");
                JSONArray disabledVersions = value.optJSONArray("disabled_version_list");
                if (disabledVersions != null) {
                    config.disabledVersions = new ArrayList<>();
                    for (int i = 0; i < disabledVersions.length(); i++) {
                        config.disabledVersions.add(disabledVersions.optString(i));
                    }
                }
                synchronized (configLock) {
                    // A refreshed entry replaces the one parsed before for this app and type.
                    systemConfigs.removeIf(c -> TextUtils.equals(c.appId, appId) && TextUtils.equals(c.type, key));
                    systemConfigs.add(config);
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isFindAppIdConfig(String appId) {
        synchronized (configLock) {
            for (SystemConfig config : systemConfigs) {
                if (config == null) {
                    continue;
                }
                if (TextUtils.equals(config.appId, appId)) {
                    return true;
                }
            }
        }
        return false;
    }

    public boolean isRCCStop(String appKey) {
        // The remote-config check always passes the fixed version "1.1.4", matched against the
        // rcc_client entry's version list.
        return isStop(appKey, "rcc_client", "1.1.4");
    }

    public boolean isStrategyStop(String appKey, String version) {
        // Strategy is stopped when remote config as a whole is stopped, or when the
        // strategy_client entry stops the given version.
        return isRCCStop(appKey) || isStop(appKey, "strategy_client", version);
    }

    public void loadRemoteSystemConfig(final String appKey, String baseUrl) {
        // A null base URL means no fetch; only the cached config applies.
        if (baseUrl == null) {
            return;
        }
        // A malformed base URL throws MalformedURLException, which is swallowed, so no fetch
        // happens.
        try {
            URL url = new URL(baseUrl);
            String hostUrl = url.getProtocol() + "://" + url.getHost()
                    + (url.getPort() > 0 ? ":" + url.getPort() : "");

            TEHttpClient httpClient = new TEHttpClient.Builder().build();
            String requestUrl = hostUrl + "/v1/remote-config/config?appid=" + appKey;
            Request request = new Request.Builder()
                    .url(requestUrl)
                    .get()
                    .build();
            httpClient.newCall(request)
                    .enqueue(new TEHttpCallback() {
                        @Override
                        public void onSuccess(TDNetResponse response) {
                            if (response != null) {
                                String systemConfig = response.responseData;
                                RemoteConfigLogger.logInfo("Get system config success : " + systemConfig);
                                // The raw reply is stored before parsing, so a later
                                // loadLocalConfig with no entries in memory reads it from
                                // preferences.
                                RemoteConfigStorage.getInstance().putValue(
                                        "td_system_config_" + appKey, systemConfig);
                                parseSystemConfig(appKey, systemConfig);
                            }
                        }

                        @Override
                        public void onFailure(int code, String message) {

                        }
                    });
        } catch (Exception ignored) {
        }
    }

}
