// Stand-in for Flutter's embedding: the platform plugin's system UI visibility listener, which
// only needs to reach its plugin (DeferredTask's default kind reads `plugin`).
package io.flutter.plugin.platform;

public final class SystemUiChangeListener {
    public final PlatformPlugin plugin;

    public SystemUiChangeListener(PlatformPlugin plugin) {
        this.plugin = plugin;
    }
}
