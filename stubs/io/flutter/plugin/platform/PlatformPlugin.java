// Stand-in for Flutter's embedding: the platform plugin. `binding.primary` is its
// `flutter/platform` PlatformChannel, on which DeferredTask reports system UI changes.
package io.flutter.plugin.platform;

import pluginapi.PluginBinding;

public final class PlatformPlugin {
    public final PluginBinding binding;

    public PlatformPlugin(PluginBinding binding) {
        this.binding = binding;
    }
}
