/*
 * Reacts to core SDK identity events for remote config. On a distinct id, login or logout event,
 * it looks up the manager for the event's app. It stops there when no manager exists or when the
 * system config stops remote config for that app. Otherwise it asks the client user manager for a
 * client user id, passing a callback bound to the manager and the event's ids. Data enqueue, time
 * calibration and SDK init events are ignored.
 */
package cn.thinkingdata.remoteconfig.receiver;

import cn.thinkingdata.core.receiver.TDObserver;
import cn.thinkingdata.remoteconfig.core.AccountChangeCallback;
import cn.thinkingdata.remoteconfig.core.RemoteConfigManager;
import cn.thinkingdata.remoteconfig.sysconfig.SystemConfigManager;
import cn.thinkingdata.remoteconfig.user.ClientUserManager;

import org.json.JSONObject;

public final class RemoteConfigObserver implements TDObserver {

    @Override
    public final void onDistinctIdReceived(String accountId, String distinctId, String appId) {
        // A null manager means the app has no remote config set up, and the event is dropped.
        RemoteConfigManager manager = RemoteConfigManager.getInstance(appId);
        // The stop check uses the manager's own config appId, not the appId passed with the event.
        if (manager == null || SystemConfigManager.getInstance().isRCCStop(manager.config.appId)) {
            return;
        }
        ClientUserManager.getInstance(manager.context).getClientUserId(manager.config.appId,
                accountId, distinctId, new AccountChangeCallback(manager, accountId, distinctId));
    }

    @Override
    public final void onDataEnqueued(String appId, JSONObject data) {

    }

    @Override
    public final void onTimeCalibrated() {

    }

    @Override
    public final void onLoginReceived(String accountId, String distinctId, String appId) {
        RemoteConfigManager manager = RemoteConfigManager.getInstance(appId);
        if (manager == null || SystemConfigManager.getInstance().isRCCStop(manager.config.appId)) {
            return;
        }
        ClientUserManager.getInstance(manager.context).getClientUserId(manager.config.appId,
                accountId, distinctId, new AccountChangeCallback(manager, accountId, distinctId));
    }

    @Override
    public final void onLogoutReceived(String distinctId, String appId) {
        RemoteConfigManager manager = RemoteConfigManager.getInstance(appId);
        if (manager == null || SystemConfigManager.getInstance().isRCCStop(manager.config.appId)) {
            return;
        }
        // Logout carries no account id, so an empty string goes to both the lookup and the
        // callback.
        ClientUserManager.getInstance(manager.context).getClientUserId(manager.config.appId,  "", distinctId,
                new AccountChangeCallback(manager, "", distinctId));
    }

    @Override
    public final void onSdkInitReceived(String appId) {

    }
}
