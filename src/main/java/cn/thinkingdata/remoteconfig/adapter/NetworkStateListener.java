/*
 * Narrows TDNetWorkObserver to one callback, re-declared abstract so each listener must implement
 * it.
 */
package cn.thinkingdata.remoteconfig.adapter;

import cn.thinkingdata.core.receiver.TDNetWorkObserver;

/**
 * What remote config adds to TDNetWorkObservable: told when connectivity comes back.
 */
public abstract class NetworkStateListener extends TDNetWorkObserver {
    @Override
    public abstract void onNetworkAvailable();
}
