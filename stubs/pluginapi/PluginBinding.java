// Stand-in for Flutter's embedding: a pair of values. A method call is the method name and its
// argument map; a plugin binding is the application context and the messenger.
package pluginapi;

import java.util.Map;

public final class PluginBinding {
    public final Object primary;
    public final Object secondary;

    public PluginBinding(Object primary, Object secondary) {
        this.primary = primary;
        this.secondary = secondary;
    }

    /** The named argument of a method call, or null when the arguments are not a map. */
    public Object argument(String key) {
        // Flutter's MethodCall.argument throws ClassCastException for arguments that are not a
        // map; this stub returns null.
        return secondary instanceof Map ? ((Map<?, ?>) secondary).get(key) : null;
    }
}
