// Stand-in for the Dart package connectivity_plus: its connectivity event stream. While Dart
// listens, a default network callback (NetworkWatcher kind 1) posts the type lists to
// `mainHandler`, and ReplyTask kind 7 / ConnectivityCheckTask kind 6 send them to `events`.
package connectivity;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.os.Looper;

import app.platform.NetworkWatcher;
import messaging.EventSink;
import messaging.StreamHandler;

public final class ConnectivityStreamHandler implements StreamHandler {
    public final Connectivity connectivity;
    // Events go out on the main thread, as Flutter's event sinks require.
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    // Null while nobody listens, so late callbacks send nothing.
    public EventSink events;
    private ConnectivityManager.NetworkCallback callback;

    public ConnectivityStreamHandler(Context context) {
        this.connectivity = new Connectivity((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
    }

    @Override
    public void onListen(EventSink events) {
        this.events = events;
        callback = new NetworkWatcher(this, 1);
        connectivity.connectivityManager.registerDefaultNetworkCallback(callback);
        // Dart gets the current state at once, not only at the next change.
        new ConnectivityCheckTask(6, this).run();
    }

    @Override
    public void onCancel() {
        if (callback != null) {
            connectivity.connectivityManager.unregisterNetworkCallback(callback);
            callback = null;
        }
        events = null;
    }
}
