/*
 * Settings passed to TDRemoteConfig.init, adding a mode enum and a custom fetch parameter object
 * to the inherited ConfigParams fields such as appId and serverUrl.
 */
package cn.thinkingdata.remoteconfig;

import cn.thinkingdata.remoteconfig.core.ConfigParams;

import org.json.JSONObject;

public class TDRemoteConfigSettings extends ConfigParams {

    public enum TDRemoteConfigMode {
        /**
         * 默认模式
         * 普通用户正常使用的模式
         */
        NORMAL,

        /**
         * 调试模式
         * 供开发者使用，仅提供排查问题的通道
         */
        DEBUG,
    }

    private JSONObject customFetchParams;

    public TDRemoteConfigSettings() {
        super();
        // Starting with an empty JSONObject means the getter returns a usable object unless the
        // setter was given null.
        this.customFetchParams = new JSONObject();
    }

    public JSONObject getCustomFetchParams() {
        return customFetchParams;
    }

    public void setCustomFetchParams(JSONObject customFetchParams) {
        // The object is stored as given, and null is accepted.
        this.customFetchParams = customFetchParams;
    }

}
