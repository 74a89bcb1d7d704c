/*
 * Callbacks that TDRemoteConfigObservable calls, each with the app, the template and the client
 * user id the event concerns.
 */
package cn.thinkingdata.remoteconfig.receiver;

/**
 * Told by TDRemoteConfigObservable of config events of a template; clientUserId is the client
 * user id of the app at that moment.
 */
public interface TDRemoteConfigObserver {

    void onConfigApplySuccess(String appId, String templateCode, String clientUserId);

    /**
     * Called when the account changes.
     */
    void onChangeAccount(String appId, String templateCode, String clientUserId);

    void onConfigExpired(String appId, String templateCode, String clientUserId);
}
