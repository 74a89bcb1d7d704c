// Stand-in for the core library of the SDK's maker (not part of this project).
// A named call with named arguments, as TRouter hands it to a plugin or an action.
package cn.thinkingdata.core.router.plugin;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public final class MethodCall {
    /** The action name given with withAction, or null. */
    public final String method;
    private final Map<String, Object> arguments;

    public MethodCall(String method, Map<String, Object> arguments) {
        this.method = method;
        this.arguments = Collections.unmodifiableMap(new HashMap<>(arguments));
    }

    /** The argument of that name, or null. */
    @SuppressWarnings("unchecked")
    public <T> T argument(String name) {
        return (T) arguments.get(name);
    }
}
