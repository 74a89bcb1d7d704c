// Stand-in for the core library of the SDK's maker (not part of this project).
// A target registered with TRouter that handles method calls and gives back nothing.
package cn.thinkingdata.core.router.plugin;

public interface IPlugin {
    void onMethodCall(MethodCall call);
}
