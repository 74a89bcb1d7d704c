// Stand-in for the core library of the SDK's maker (not part of this project).
// What TDNetWorkObservable tells: connectivity came back.
package cn.thinkingdata.core.receiver;

public abstract class TDNetWorkObserver {
    /** Called on the main thread when the device goes from no connected network to a connected one. */
    public abstract void onNetworkAvailable();
}
