// Stand-in for Flutter's embedding: the platform plugin's system UI visibility listener, which
// only needs to reach its plugin (DeferredTask's default kind reads `b`).
package io.flutter.plugin.platform;

public final class c_2 {
    public final d_2 b;

    public c_2(d_2 b) {
        this.b = b;
    }
}
