package cn.thinkingdata.remoteconfig.core;

import android.content.Context;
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

/**
 * Handles an account switch. It clears the local user id, stores the new ids and, if any changed,
 * resets caches and requests config for each template.
 */
public final class AccountChangeTask implements Runnable {
    public final AccountChangeCallback callback;
    public final String clientUserId;

    public AccountChangeTask(AccountChangeCallback callback, String clientUserId) {
        this.callback = callback;
        this.clientUserId = clientUserId;
    }

    @Override
    public final void run() {
        AccountChangeCallback core = this.callback;
        ConfigCenter center = core.manager.config;
        boolean initialized = center.initialized;
        // Does nothing until ConfigCenter.initialize has finished setting up storage and
        // templates.
        if (!initialized) return;
        Object[] array = new Object[]{core.manager.config.appId, core.accountId, core.distinctId};
        RemoteConfigLogger.logInfo(String.format("do change account with appId = %s , accountId = %s , distinctId = %s", array));
        ConfigCenter core2 = core.manager.config;

        //清除本地用户id和过期时间戳
        AbstractStoragePlugin storage = core2.storage;
        if(storage!=null){
            storage.save(1010,"");
            // -1 means no expiry is stored; the expiry check below treats -1 as absent.
            storage.save(1007,-1L);
        }

        // storageEmpty is read before 1003 is overwritten below, so it reflects the previous
        // state. Caches are reset only when an id was stored before.
        AbstractStoragePlugin storage2 = core.manager.config.storage;
        boolean storageEmpty;
        if (storage2 == null) {
            storageEmpty = true;
        } else {
            String storedClientUserId = storage2.get(1003);
            storageEmpty = TextUtils.isEmpty(storedClientUserId);
        }

        // 更新存储的用户ID与账号ID，记录是否有变化
        ConfigCenter core3 = core.manager.config;
        String newAccountId = core.accountId;
        // The stored user id comes from this task and the account id from the callback. Each is
        // written only when it differs.
        String newClientUserId = this.clientUserId;
        boolean changed = false;
        AbstractStoragePlugin storage3 = core3.storage;
        if (storage3 != null) {
            boolean userIdChanged = !TextUtils.equals(storage3.get(1003), newClientUserId);
            if (userIdChanged) {
                core3.storage.save(1003, newClientUserId);
            }
            boolean accountIdChanged = !TextUtils.equals(core3.storage.get(1004), newAccountId);
            if (accountIdChanged) {
                core3.storage.save(1004, newAccountId);
            }
            if (userIdChanged || accountIdChanged) {
                changed = true;
            }
            // userId is updated even when nothing changed.
            core3.userId = newClientUserId;
        }
        if (changed) {
            RemoteConfigLogger.logInfo("change account success");
            ConfigCenter center2 = core.manager.config;
            HashMap<String, RemoteConfigStore> templates;
            // A copy is taken under the lock, so a template added meanwhile does not break the
            // iteration below.
            synchronized (center2.templates) {
                templates = new HashMap<>(center2.templates);
            }

            // Pending retries are dropped once, so a retry that a throttled template schedules in
            // the loop below is kept.
            ConfigScheduler.getInstance().timerHandler.removeMessages(3);
            for (String templateCode : templates.keySet()) {
                RemoteConfigStore store = core.manager.config.getTemplate(templateCode);
                // getTemplate returns null while the app is stopped, so the template is skipped.
                if (store == null) continue;
                if (!storageEmpty) {
                    synchronized (store.configLock) {
                        // Cleared under configLock, the lock used when loading the cache.
                        store.configCache = new JSONObject();
                    }

                    if (store.storage != null) {
                        store.storage.save(1002, "{}");
                        // After "{}" is saved, the new file signature is recorded so the next
                        // start does not report this write as a risk record.
                        TaskExecutor.getInstance().execute(new ConfigFileChecker(store.center));
                    }
                }
                TDRemoteConfigObservable.getInstance().notifyOnChangeAccount(core.manager.config.appId, templateCode, this.clientUserId);
                // A throttled template is retried later by the scheduler; the others still fetch.
                if (store.checkFetchFrequency()) {
                    continue;
                }
                String accountId = core.accountId;
                String distinctId = core.distinctId;
                String clientUserId = this.clientUserId;
                String localUserId = "";

                ConfigCenter coreTemp = core.manager.config;
                AbstractStoragePlugin storagePlugin = coreTemp.storage;
                if(storagePlugin!=null){
                    // Expiry is in epoch seconds, as written by saveLocalUser. E.g. a stored
                    // 1,000,000 with now at 1,000,001 counts as expired.
                    long expiredTimeStamp = (long) storagePlugin.get(1007);
                    if(expiredTimeStamp!=-1){//说明存储了本地用户信息，需要判断是否过期
                        long timeNow = System.currentTimeMillis()/1000;
                        if(timeNow>expiredTimeStamp){//过期了，置空并清除缓存
                            AbstractStoragePlugin storagePluginTemp = coreTemp.storage;
                            if(storagePluginTemp!=null){
                                storagePluginTemp.save(1010,"");
                                storagePluginTemp.save(1007,(long)-1);
                            }

                            RemoteConfigLogger.logInfo("local userId has expired and has been cleared");
                        }else{
                            localUserId = coreTemp.storage.get(1010);
                        }
                    }
                }

                // localUserId stays empty unless an unexpired local id is stored.
                UserRecord record = new UserRecord(accountId, distinctId, clientUserId,localUserId);
                Context context = core.manager.context;
                ConfigCenter configCenter = core.manager.config;
                JSONObject configValue = RemoteConfigUtils.buildRequestParams(context, configCenter.appId, configCenter.getTemplate(templateCode), record);
                core.manager.requestConfig(templateCode, 1, configValue,true);
            }
        }
    }
}
