// Stand-in for the core library of the SDK's maker (not part of this project).
// A path-to-target registry. navigation() on a path gives back: the registered object (a
// provider); for a registered Action, its result for the call; for a registered IPlugin, null
// after the plugin handled the call; null when nothing is registered.
package cn.thinkingdata.core.router;

import cn.thinkingdata.core.router.plugin.IPlugin;
import cn.thinkingdata.core.router.plugin.MethodCall;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class TRouter {
    private static final TRouter INSTANCE = new TRouter();

    /** A registered action: gets the call (action name and arguments), gives back the result. */
    public interface Action {
        Object invoke(MethodCall call);
    }

    private final Map<String, Object> targets = new ConcurrentHashMap<>();

    private TRouter() {
    }

    public static TRouter getInstance() {
        return INSTANCE;
    }

    /** Registers an object (a provider, or an IPlugin) under the path, replacing any earlier one. */
    public void register(String path, Object target) {
        targets.put(path, target);
    }

    /** Registers an action under the path, replacing any earlier target. */
    public void registerAction(String path, Action action) {
        targets.put(path, action);
    }

    public void unregister(String path) {
        targets.remove(path);
    }

    public Postcard build(String path) {
        return new Postcard(path);
    }

    /** One navigation: a path, an optional action name and named arguments. */
    public final class Postcard {
        private final String path;
        private String action;
        private final Map<String, Object> arguments = new HashMap<>();

        private Postcard(String path) {
            this.path = path;
        }

        public Postcard withAction(String action) {
            this.action = action;
            return this;
        }

        public Postcard withString(String key, String value) {
            arguments.put(key, value);
            return this;
        }

        public Postcard withInt(String key, int value) {
            arguments.put(key, value);
            return this;
        }

        public Postcard withObject(String key, Object value) {
            arguments.put(key, value);
            return this;
        }

        public Object navigation() {
            Object target = path == null ? null : targets.get(path);
            if (target instanceof Action) {
                return ((Action) target).invoke(new MethodCall(action, arguments));
            }
            if (target instanceof IPlugin) {
                ((IPlugin) target).onMethodCall(new MethodCall(action, arguments));
                return null;
            }
            return target;
        }
    }
}
