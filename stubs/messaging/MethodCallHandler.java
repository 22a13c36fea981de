// Stand-in for Flutter's embedding: handles the method calls Dart makes on a channel.
package messaging;

import channels.CallResult;
import pluginapi.PluginBinding;

public interface MethodCallHandler {
    void onMethodCall(PluginBinding call, CallResult result);
}
