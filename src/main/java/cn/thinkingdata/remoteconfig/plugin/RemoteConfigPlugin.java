/*
 * Handles router method calls for remote config. The "init" call reads an Android context and a
 * list of core settings from the call's arguments. For each settings entry it builds remote-config
 * settings (app id, server URL, custom fetch params), sets logging and initialises remote config.
 */
package cn.thinkingdata.remoteconfig.plugin;

import android.content.Context;
import android.text.TextUtils;

import cn.thinkingdata.core.TDSettings;
import cn.thinkingdata.core.router.plugin.IPlugin;
import cn.thinkingdata.core.router.plugin.MethodCall;
import cn.thinkingdata.remoteconfig.TDRemoteConfig;
import cn.thinkingdata.remoteconfig.TDRemoteConfigSettings;

import java.util.List;

public class RemoteConfigPlugin implements IPlugin {
    @Override
    public void onMethodCall(MethodCall call) {
        // Every exception is dropped, including a ClassCastException from an argument of the wrong
        // type, so a failed init is silent.
        try {
            // Only "init" is handled; any other method name does nothing.
            if (TextUtils.equals(call.method, "init")) {
                Context context = (Context) call.argument("context");
                List<TDSettings> settingsList = (List<TDSettings>) call.argument("settings");
                // A missing context or settings list ends the call before anything is initialised.
                if (context == null || settingsList == null) {
                    return;
                }
                for (TDSettings settings : settingsList) {
                    TDRemoteConfigSettings rccSettings = new TDRemoteConfigSettings();
                    rccSettings.appId = settings.appId;
                    rccSettings.serverUrl = settings.serverUrl;
                    rccSettings.setCustomFetchParams(settings.rccFetchParams);
                    TDRemoteConfig.enableLog(settings.enableLog);
                    // Init runs once per settings entry, so a list of three entries gives three
                    // separate init calls.
                    TDRemoteConfig.init(context, rccSettings);
                }
            }
        } catch (Exception ignored) {
        }
    }
}
