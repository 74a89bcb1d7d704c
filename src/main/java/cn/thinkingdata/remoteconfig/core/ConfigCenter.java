/*
 * Holds remote config state for one app: template stores keyed by template code, the app-level
 * storage and the resolved client user id. The constructor registers the first template.
 * initialize must run before the stores are usable, because it creates the storage, resolves the
 * user id, trims the user table and loads the requested template's cache. Other classes reach a
 * store through getTemplate, which returns null while remote config is stopped for the app.
 * saveLocalUser records the server-issued local user id and its expiry, which AccountChangeTask
 * clears and reads.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.text.TextUtils;

import cn.thinkingdata.core.router.provider.IAnalyticsProvider;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;
import cn.thinkingdata.remoteconfig.model.FetchResponse;
import cn.thinkingdata.remoteconfig.sp.AppConfigStorage;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;
import cn.thinkingdata.remoteconfig.user.UserDbHelper;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigAnalytics;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.io.File;
import java.util.HashMap;
import java.util.Iterator;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * 配置中心
 */
public final class ConfigCenter {
    /**
     * Null until initialize runs; callers check for null before they save.
     */
    public AppConfigStorage storage;
    public String userId;
    /**
     * Guarded by synchronizing on the map itself in addTemplate, getTemplate and
     * AccountChangeTask.
     */
    public final HashMap<String, RemoteConfigStore> templates;
    /**
     * Set at the end of initialize; AccountChangeTask does nothing while it is false.
     */
    public boolean initialized;
    public final String appId;
    public final Context context;

    public ConfigCenter(Context context, TDRemoteConfigSettings settings) {
        this.templates = new HashMap<>();
        this.initialized = false;
        this.appId = settings.appId;
        this.context = context;
        this.addTemplate(settings);
    }

    /**
     * Falls back to an empty string when no analytics provider is registered, as getDistinctId
     * does.
     */
    public String getLoginId() {
        IAnalyticsProvider provider = RemoteConfigAnalytics.getAnalyticsProvider();
        if (provider != null) {
            return provider.getLoginId(this.appId);
        }
        return "";
    }

    public String getDistinctId() {
        IAnalyticsProvider analyticsProvider = RemoteConfigAnalytics.getAnalyticsProvider();
        if (analyticsProvider != null) {
            return analyticsProvider.getDistinctId(this.appId);
        }
        return "";
    }

    /**
     * Storage, user id resolution and the signature check happen on the first call only. The user
     * table trim and the template setup repeat on every call, so a later template is prepared by
     * calling initialize again with its code.
     */
    public void initialize(String templateCode) {
        if (!this.initialized) {
            this.storage = new AppConfigStorage(this.context, this.appId);

            String accountId = this.getLoginId();
            String distinctId = this.getDistinctId();
            ClientUserManager userIdManager = ClientUserManager.getInstance(this.context);
            Future<String> userIdFuture = userIdManager.getClientUserId(this.appId, accountId, distinctId);
            try {
                // 等待获取用户ID，最多等待3秒
                this.userId = userIdFuture.get(3, TimeUnit.SECONDS);
            } catch (Exception ignore) {
            }

            //风险记录
            try {
                File sharedPrefsDir = new File(this.context.getApplicationInfo().dataDir, "shared_prefs");
                File rcConfigFile = new File(sharedPrefsDir, "td.remote.config." + this.appId + ".xml");
                // Key 1009 holds the MD5 of the prefs file's last-modified time, saved by
                // ConfigFileChecker. A different value means the file changed after the last
                // signature was stored, and a risk record is tracked. With no stored signature, no
                // check is made.
                String storedSignature = this.storage.get(1009);
                if (rcConfigFile.exists() && !TextUtils.isEmpty(storedSignature)) {
                    long lastModified = rcConfigFile.lastModified();
                    String modify = "" + lastModified;
                    String md5Modify = RemoteConfigUtils.md5Sign(modify);
                    if (!TextUtils.equals(storedSignature, md5Modify)) {
                        RemoteConfigAnalytics.trackRiskRecord(appId,"2");
                    }
                }
            } catch (Exception ignore) {
            }
        }

        //清理用户数据 长度超过1000 剩余900
        SQLiteOpenHelper userDbHelper = UserDbHelper.getInstance(this.context);
        try {
            SQLiteDatabase db = userDbHelper.getReadableDatabase();
            Cursor cursor = db.rawQuery("SELECT COUNT(*) FROM t_users", null);
            cursor.moveToFirst();
            // Example: 1200 rows give a deleteCount of 300, and the 300 rows with the oldest
            // update_time are deleted, leaving 900. At 1000 rows or fewer, nothing is deleted.
            long count = cursor.getInt(0);
            // The cursor is closed before the writable database is opened for the delete.
            cursor.close();
            if (count > 1000) {
                db = userDbHelper.getWritableDatabase();
                //整理要删除的记录
                long deleteCount = count - 900;
                String subQuery = "(SELECT id FROM t_users ORDER BY update_time ASC LIMIT " + deleteCount + ")";
                db.delete("t_users", "id IN " + subQuery, null);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // getTemplate returns null when remote config is stopped for the app, which skips the
        // template setup while initialized is still set.
        RemoteConfigStore store = this.getTemplate(templateCode);
        if (store != null) {
            store.buildBaseUrl();
            JSONObject customFetchParams = store.settings.getCustomFetchParams();
            if (customFetchParams != null) {
                // Custom params are merged only when the store's params map exists, and each value
                // is stored as its string form.
                if (store.params != null) {
                    Iterator<String> iterator = customFetchParams.keys();
                    while (iterator.hasNext()) {
                        String key = iterator.next();
                        Object obj = customFetchParams.opt(key);
                        if (obj != null) {
                            store.params.put(key, obj.toString());
                        }
                    }
                }
                RemoteConfigLogger.logInfo("custom fetch params result is %s", store.params);
            }
            store.initStorage();
            // Key 1001 holds the stored server timestamp, read after initStorage has created the
            // store's storage.
            store.serverTimestamp = store.storage.get(1001);
            synchronized (store.configLock) {
                store.loadCache();
            }
        }
        this.initialized = true;
    }

    public String getAppId() {
        return this.appId;
    }

    public String getBaseUrl(String templateCode) {
        RemoteConfigStore store = this.getTemplate(templateCode);
        // Gives an empty string for an unknown template or when remote config is stopped.
        return store != null ? store.baseUrl : "";
    }

    /**
     * Does nothing unless the response data has a non-empty localUserId and the storage exists.
     */
    public void saveLocalUser(FetchResponse response) {
        if (response.data != null) {
            String localUserId = response.data.optString("localUserId");
            if (!TextUtils.isEmpty(localUserId)) {
                if (this.storage != null) {
                    this.storage.save(1010, localUserId);
                    //解析模版信息
                    JSONObject templateInfo = response.data.optJSONObject("templateInfo");
                    long userIdPeriod = 0;
                    if (templateInfo != null) {
                        userIdPeriod = templateInfo.optLong("userIdPeriod");
                    }
                    //如果没有，默认本地用户ID的有效时间为30天
                    if (userIdPeriod <= 0) {
                        // A missing or non-positive userIdPeriod falls back to 2592000 seconds (30
                        // × 24 × 3600).
                        userIdPeriod = 30 * 24 * 3600;//30天
                    }
                    // Example: now 1000 s with the default period gives an expiry of 2593000,
                    // which AccountChangeTask compares against the current time in seconds.
                    long timeOut = System.currentTimeMillis() / 1000 + userIdPeriod;//有效时间戳
                    storage.save(1007, timeOut);
                }
            }

        }
    }

    /**
     * Returns false and keeps the existing store when the template code is already registered.
     */
    public boolean addTemplate(TDRemoteConfigSettings settings) {
        synchronized (this.templates) {
            if (this.templates.containsKey(settings.templateCode)) {
                return false;
            } else {
                RemoteConfigStore store = new RemoteConfigStore(this.context, settings, this);
                this.templates.put(settings.templateCode, store);
                return true;
            }
        }
    }

    /**
     * An empty or null template code maps to the "default" entry.
     */
    public RemoteConfigStore getTemplate(String templateCode) {
        if (SystemConfigManager.getInstance().isRCCStop(this.appId)) {
            return null;
        } else {
            synchronized (this.templates) {
                return TextUtils.isEmpty(templateCode)
                        ? this.templates.get("default")
                        : this.templates.get(templateCode);
            }
        }
    }

}
