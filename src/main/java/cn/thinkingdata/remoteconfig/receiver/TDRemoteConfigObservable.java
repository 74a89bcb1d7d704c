/*
 * Keeps one shared list of remote-config observers and fans each config event out to all of them.
 * Every notify method walks the list on the caller's thread and calls the matching callback
 * synchronously. Observers may be added at any time, even while a notify call is running. An
 * exception thrown by one observer propagates to the caller, and the observers after it are not
 * told of that event.
 */
package cn.thinkingdata.remoteconfig.receiver;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Process-wide list of TDRemoteConfigObserver; each notify call tells every added observer on the
 * caller's thread.
 */
public final class TDRemoteConfigObservable {
    /**
     * Created when the class loads, so getInstance never returns null and needs no locking.
     */
    private static final TDRemoteConfigObservable instance = new TDRemoteConfigObservable();
    /**
     * Copy-on-write lets the notify loops iterate a snapshot while addObserver runs on another
     * thread.
     */
    private final CopyOnWriteArrayList<TDRemoteConfigObserver> observers = new CopyOnWriteArrayList<>();

    public static TDRemoteConfigObservable getInstance() {
        return instance;
    }

    public void addObserver(TDRemoteConfigObserver observer) {
        if (observer != null) {
            // A null observer is ignored, and one equal to an observer already in the list is not
            // added twice, so it is told each event only once.
            observers.addIfAbsent(observer);
        }
    }

    public void notifyOnConfigApplySuccess(String appId, String templateCode, String clientUserId) {
        for (TDRemoteConfigObserver observer : observers) {
            observer.onConfigApplySuccess(appId, templateCode, clientUserId);
        }
    }

    public void notifyOnChangeAccount(String appId, String templateCode, String clientUserId) {
        for (TDRemoteConfigObserver observer : observers) {
            observer.onChangeAccount(appId, templateCode, clientUserId);
        }
    }

    public void notifyOnConfigExpired(String appId, String templateCode, String clientUserId) {
        for (TDRemoteConfigObserver observer : observers) {
            observer.onConfigExpired(appId, templateCode, clientUserId);
        }
    }
}
