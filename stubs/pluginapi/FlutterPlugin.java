// Stand-in for Flutter's plugin interface (Flutter's embedding is not served by any registry).
package pluginapi;

public interface FlutterPlugin {
    void onAttachedToEngine(PluginBinding binding);

    void onDetachedFromEngine(PluginBinding binding);
}
