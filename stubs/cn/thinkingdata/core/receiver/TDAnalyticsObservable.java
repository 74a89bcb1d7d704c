// Stand-in for the core library of the SDK's maker (not part of this project).
// Registry of TDObserver objects; the analytics side calls the on... methods to tell them all.
package cn.thinkingdata.core.receiver;

import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class TDAnalyticsObservable {
    private static final TDAnalyticsObservable INSTANCE = new TDAnalyticsObservable();

    private final List<TDObserver> observers = new CopyOnWriteArrayList<>();

    private TDAnalyticsObservable() {
    }

    public static TDAnalyticsObservable getInstance() {
        return INSTANCE;
    }

    /** Adds the observer (once); null is ignored. */
    public void registerObserver(TDObserver observer) {
        if (observer != null && !observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public void unregisterObserver(TDObserver observer) {
        observers.remove(observer);
    }

    // Each call below tells every observer, in registration order, on the caller's thread. An
    // observer that throws is logged and skipped.

    public void onDataEnqueued(String appId, JSONObject data) {
        for (TDObserver o : observers) {
            try {
                o.onDataEnqueued(appId, data);
            } catch (RuntimeException e) {
                Log.e("TDAnalyticsObservable", "observer failed", e);
            }
        }
    }

    public void onLoginReceived(String accountId, String distinctId, String appId) {
        for (TDObserver o : observers) {
            try {
                o.onLoginReceived(accountId, distinctId, appId);
            } catch (RuntimeException e) {
                Log.e("TDAnalyticsObservable", "observer failed", e);
            }
        }
    }

    public void onLogoutReceived(String distinctId, String appId) {
        for (TDObserver o : observers) {
            try {
                o.onLogoutReceived(distinctId, appId);
            } catch (RuntimeException e) {
                Log.e("TDAnalyticsObservable", "observer failed", e);
            }
        }
    }

    public void onDistinctIdReceived(String accountId, String distinctId, String appId) {
        for (TDObserver o : observers) {
            try {
                o.onDistinctIdReceived(accountId, distinctId, appId);
            } catch (RuntimeException e) {
                Log.e("TDAnalyticsObservable", "observer failed", e);
            }
        }
    }
}
