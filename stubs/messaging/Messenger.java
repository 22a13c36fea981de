// Stand-in for Flutter's binary messenger: it joins the platform channels to the Dart side, which
// here is whoever sets `dart` (the start runner, the tests).
package messaging;

import channels.CallResult;

import java.util.HashMap;
import java.util.Map;

import pluginapi.PluginBinding;

public final class Messenger {
    /** The Dart side: receives the calls the platform makes on a channel. */
    public interface Dart {
        void invoked(String channel, String method, Object arguments, CallResult result);
    }

    public final Map<String, MethodCallHandler> methodHandlers = new HashMap<>();
    public final Map<String, StreamHandler> streamHandlers = new HashMap<>();
    public Dart dart;

    public void setMethodCallHandler(String channel, MethodCallHandler handler) {
        if (handler == null) methodHandlers.remove(channel); else methodHandlers.put(channel, handler);
    }

    public void setStreamHandler(String channel, StreamHandler handler) {
        if (handler == null) streamHandlers.remove(channel); else streamHandlers.put(channel, handler);
    }

    public void toDart(String channel, String method, Object arguments, CallResult result) {
        if (dart != null) {
            dart.invoked(channel, method, arguments, result);
        } else if (result != null) {
            result.notImplemented();
        }
    }

    /** Dart calls a method: with no handler on the channel the call is not implemented. */
    public void call(String channel, String method, Object arguments, CallResult result) {
        MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            result.notImplemented();
            return;
        }
        handler.onMethodCall(new PluginBinding(method, arguments), result);
    }

    /** Dart listens to an event channel; false when nothing serves it. */
    public boolean listen(String channel, EventSink events) {
        StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        // A second listen goes straight to onListen, while Flutter's EventChannel first cancels a
        // stream that is still active.
        handler.onListen(events);
        return true;
    }

    public boolean cancel(String channel) {
        StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) return false;
        // Cancels even with no listener, whereas Flutter's EventChannel then answers an error and
        // skips onCancel.
        handler.onCancel();
        return true;
    }
}
