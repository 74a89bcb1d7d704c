/*
 * Reacts to network recovery by asking RemoteConfigManager to schedule a fetch.
 */
package cn.thinkingdata.remoteconfig.core;

import android.content.Context;

import cn.thinkingdata.core.utils.NetWorkUtils;
import cn.thinkingdata.remoteconfig.adapter.NetworkStateListener;

public final class NetworkRecoveryHandler extends NetworkStateListener {
    public final RemoteConfigManager manager;

    public NetworkRecoveryHandler(RemoteConfigManager manager) {
        this.manager = manager;
    }

    @Override
    public final void onNetworkAvailable() {
        Context context = this.manager.context;
        // Availability is checked again before scheduling, so a callback that arrives while the
        // network is still down schedules nothing.
        boolean networkAvailable = NetWorkUtils.isNetWorkAvailable(context);
        if (networkAvailable) {
            RemoteConfigManager.scheduleFetch(this.manager);
        }
    }
}
