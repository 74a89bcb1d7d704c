/*
 * Plain holder for an app id, mode, server URL and template code, with no behaviour of its own.
 */
package cn.thinkingdata.remoteconfig.core;

import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;

/**
 * 配置中心基础参数
 */
public class ConfigParams {
    public String appId;
    public TDRemoteConfigSettings.TDRemoteConfigMode mode;
    public String serverUrl;
    public String templateCode;
}
