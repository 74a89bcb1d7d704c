// Stand-in for the core library of the SDK's maker (not part of this project).
// Registry of TDObserver objects; the analytics side calls the on... methods to tell them all.
package cn.thinkingdata.core.receiver;

import android.util.Log;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import org.json.JSONObject;

public final class TDAnalyticsObservable {
    private static final TDAnalyticsObservable INSTANCE = new TDAnalyticsObservable();

    private final CopyOnWriteArrayList<TDObserver> observers = new CopyOnWriteArrayList<>();

    private TDAnalyticsObservable() {
    }

    public static TDAnalyticsObservable getInstance() {
        return INSTANCE;
    }

    /** Adds the observer (once); null is ignored. */
    public void registerObserver(TDObserver observer) {
        if (observer != null) {
            observers.addIfAbsent(observer);
        }
    }

    // Each call below tells every observer, in registration order, on the caller's thread. An
    // observer that throws is logged and skipped.

    public void onDataEnqueued(String appId, JSONObject data) {
        tell(o -> o.onDataEnqueued(appId, data));
    }

    public void onLoginReceived(String accountId, String distinctId, String appId) {
        tell(o -> o.onLoginReceived(accountId, distinctId, appId));
    }

    public void onLogoutReceived(String distinctId, String appId) {
        tell(o -> o.onLogoutReceived(distinctId, appId));
    }

    public void onDistinctIdReceived(String accountId, String distinctId, String appId) {
        tell(o -> o.onDistinctIdReceived(accountId, distinctId, appId));
    }

    private void tell(Consumer<TDObserver> call) {
        for (TDObserver o : observers) {
            try {
                call.accept(o);
            } catch (RuntimeException e) {
                Log.e("TDAnalyticsObservable", "observer failed", e);
            }
        }
    }
}
