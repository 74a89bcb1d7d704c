/*
 * Plain holder of TDStrategy.init's settings, and the mode starts as NORMAL when left unset.
 */
package cn.thinkingdata.strategy;

/**
 * Settings of TDStrategy.init: the app id, the remote-config server and the mode.
 */
public class TDStrategySettings {
    public String appId;
    public String serverUrl;
    public TDStrategy.TDStrategyMode mode = TDStrategy.TDStrategyMode.NORMAL;

    public TDStrategySettings(String appId, String serverUrl) {
        this.appId = appId;
        this.serverUrl = serverUrl;
    }
}
