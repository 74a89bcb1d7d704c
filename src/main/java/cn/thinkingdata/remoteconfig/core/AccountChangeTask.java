/*
 * Runs after a client user id is resolved for an account change. It stores the new client user id
 * and account id, and when either differs from the stored one it resets each template's cached
 * config, notifies observers and requests fresh config. The template stores come from the
 * ConfigCenter reached through the callback's manager. The app-level storage is shared with
 * ConfigCenter.saveLocalUser, which writes the local user id (1010) and its expiry (1007) that
 * this task clears and reads. Nothing runs until ConfigCenter.initialize has set initialized.
 */
package cn.thinkingdata.remoteconfig.core;

import android.text.TextUtils;

import cn.thinkingdata.core.sp.AbstractStoragePlugin;
import cn.thinkingdata.remoteconfig.receiver.TDRemoteConfigObservable;
import cn.thinkingdata.remoteconfig.task.ConfigScheduler;
import cn.thinkingdata.remoteconfig.task.TaskExecutor;
import cn.thinkingdata.remoteconfig.user.UserRecord;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigLogger;
import cn.thinkingdata.remoteconfig.utils.RemoteConfigUtils;

import java.util.HashMap;

import org.json.JSONObject;

public final class AccountChangeTask implements Runnable {
    public final AccountChangeCallback callback;
    public final String clientUserId;

    public AccountChangeTask(AccountChangeCallback callback, String clientUserId) {
        this.callback = callback;
        this.clientUserId = clientUserId;
    }

    @Override
    public final void run() {
        ConfigCenter center = callback.manager.config;
        // Skips all work until ConfigCenter.initialize has finished, because the storage and the
        // template caches do not exist before that.
        if (!center.initialized) return;
        RemoteConfigLogger.logInfo(String.format("do change account with appId = %s , accountId = %s , distinctId = %s", center.appId, callback.accountId, callback.distinctId));

        //清除本地用户id和过期时间戳
        AbstractStoragePlugin storage = center.storage;
        if(storage!=null){
            storage.save(1010,"");
            storage.save(1007,-1L);
        }

        // Records whether a client user id existed before this change; the loop below clears
        // cached config only for a previous user, never on the first id stored.
        boolean storageEmpty;
        if (storage == null) {
            storageEmpty = true;
        } else {
            String storedClientUserId = storage.get(1003);
            storageEmpty = TextUtils.isEmpty(storedClientUserId);
        }

        // 更新存储的用户ID与账号ID，记录是否有变化
        String newAccountId = callback.accountId;
        String newClientUserId = this.clientUserId;
        boolean changed = false;
        if (storage != null) {
            // Each id is compared with the stored value and written only when it differs, so an
            // identical repeat leaves changed false and no fetch happens.
            boolean userIdChanged = !TextUtils.equals(storage.get(1003), newClientUserId);
            if (userIdChanged) {
                storage.save(1003, newClientUserId);
            }
            boolean accountIdChanged = !TextUtils.equals(storage.get(1004), newAccountId);
            if (accountIdChanged) {
                storage.save(1004, newAccountId);
            }
            if (userIdChanged || accountIdChanged) {
                changed = true;
            }
            // The in-memory userId is updated even when nothing changed, keeping it in step with
            // storage.
            center.userId = newClientUserId;
        }
        if (changed) {
            RemoteConfigLogger.logInfo("change account success");
            HashMap<String, RemoteConfigStore> templates;
            // A copy is taken under the lock, so a template added meanwhile does not break the
            // iteration below.
            synchronized (center.templates) {
                templates = new HashMap<>(center.templates);
            }

            // Pending retries are dropped once, so a retry that a throttled template schedules in
            // the loop below is kept.
            ConfigScheduler.getInstance().timerHandler.removeMessages(3);
            for (String templateCode : templates.keySet()) {
                RemoteConfigStore store = center.getTemplate(templateCode);
                if (store == null) continue;
                // With no previous client user id there is no earlier user's config to discard, so
                // the cache and the stored copy are kept.
                if (!storageEmpty) {
                    synchronized (store.configLock) {
                        store.configCache = new JSONObject();
                    }

                    if (store.storage != null) {
                        // The persisted config is reset to an empty object to match the cleared
                        // in-memory cache. ConfigFileChecker then re-signs the prefs file, so the
                        // next initialize does not report a mismatch for this write.
                        store.storage.save(1002, "{}");
                        TaskExecutor.getInstance().execute(new ConfigFileChecker(store.center));
                    }
                }
                // Observers are notified for every template, including ones skipped by the
                // fetch-frequency check below.
                TDRemoteConfigObservable.getInstance().notifyOnChangeAccount(center.appId, templateCode, this.clientUserId);
                // A throttled template is retried later by the scheduler; the others still fetch.
                if (store.checkFetchFrequency()) {
                    continue;
                }
                String accountId = callback.accountId;
                String distinctId = callback.distinctId;
                String clientUserId = this.clientUserId;
                String localUserId = "";

                if(storage!=null){
                    // -1 means no local user id is stored; any other value is an expiry in epoch
                    // seconds as written by ConfigCenter.saveLocalUser.
                    long expiredTimeStamp = (long) storage.get(1007);
                    if(expiredTimeStamp!=-1){//说明存储了本地用户信息，需要判断是否过期
                        long timeNow = System.currentTimeMillis()/1000;
                        // Example: expiry 2593000 with now at 2593001 clears the id, and the
                        // request goes out with an empty local id.
                        if(timeNow>expiredTimeStamp){//过期了，置空并清除缓存
                            storage.save(1010,"");
                            storage.save(1007,-1L);

                            RemoteConfigLogger.logInfo("local userId has expired and has been cleared");
                        }else{
                            localUserId = storage.get(1010);
                        }
                    }
                }

                // localUserId stays empty unless an unexpired local id is stored.
                UserRecord record = new UserRecord(accountId, distinctId, clientUserId,localUserId);
                // The request params are rebuilt for each template from the context, the app id,
                // that template's store and the user record.
                JSONObject configValue = RemoteConfigUtils.buildRequestParams(callback.manager.context, center.appId, center.getTemplate(templateCode), record);
                callback.manager.requestConfig(templateCode, 1, configValue,true);
            }
        }
    }
}
