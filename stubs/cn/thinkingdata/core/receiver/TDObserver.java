// Stand-in for the core library of the SDK's maker (not part of this project).
// What an SDK part hears from the analytics side (through TDAnalyticsObservable).
package cn.thinkingdata.core.receiver;

import org.json.JSONObject;

public interface TDObserver {
    /** An event of the app was enqueued; data is the event as it will be sent. */
    void onDataEnqueued(String appId, JSONObject data);

    /** The analytics side's clock was set from a server time. */
    void onTimeCalibrated();

    /** A user logged in with accountId. */
    void onLoginReceived(String accountId, String distinctId, String appId);

    /** The user logged out; distinctId is the one that remains. */
    void onLogoutReceived(String distinctId, String appId);

    /** The distinct id was changed. */
    void onDistinctIdReceived(String accountId, String distinctId, String appId);

    /** The analytics SDK of the app was initialized. */
    void onSdkInitReceived(String appId);
}
