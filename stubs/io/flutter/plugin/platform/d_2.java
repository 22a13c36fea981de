// Stand-in for Flutter's embedding: the platform plugin. `b.primary` is its `flutter/platform`
// PlatformChannel, on which DeferredTask reports system UI changes.
package io.flutter.plugin.platform;

import pluginapi.PluginBinding;

public final class d_2 {
    public final PluginBinding b;

    public d_2(PluginBinding b) {
        this.b = b;
    }
}
