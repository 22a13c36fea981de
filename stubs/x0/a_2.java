// Stand-in for the Dart package connectivity_plus: its connectivity event stream. While Dart
// listens, a default network callback (NetworkWatcher kind 1) posts the type lists to `g`, and
// ReplyTask kind 7 / D0.c_2 kind 6 send them to `f`.
package x0;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import app.platform.NetworkWatcher;
import messaging.EventSink;
import messaging.StreamHandler;

public final class a_2 implements StreamHandler {
    public final K0.a_2 e;
    // Events go out on the main thread, as Flutter's event sinks require.
    public final Handler g = new Handler(Looper.getMainLooper());
    // Null while nobody listens, so late callbacks send nothing.
    public EventSink f;
    private ConnectivityManager.NetworkCallback callback;

    public a_2(Context context) {
        this.e = new K0.a_2((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Override
    public void onListen(EventSink events) {
        f = events;
        callback = new NetworkWatcher(this, 1);
        e.f.registerDefaultNetworkCallback(callback);
        // Dart gets the current state at once, not only at the next change.
        new D0.c_2(6, this).run();
    }

    @Override
    public void onCancel() {
        if (callback != null) {
            e.f.unregisterNetworkCallback(callback);
            callback = null;
        }
        f = null;
    }
}
