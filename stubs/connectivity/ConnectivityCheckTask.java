// Stand-in for the Dart package connectivity_plus: a deferred step. Kind 6 (run after a network
// loss, when the next default network may already be up) sends the current connection types.
package connectivity;

import android.net.ConnectivityManager;
import android.net.Network;

import messaging.EventSink;

public final class ConnectivityCheckTask implements Runnable {
    private final int kind;
    private final Object target;

    public ConnectivityCheckTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind != 6) {
            return;
        }
        ConnectivityStreamHandler receiver = (ConnectivityStreamHandler) target;
        EventSink sink = receiver.events;
        if (sink == null) {
            return;
        }
        ConnectivityManager cm = receiver.connectivity.connectivityManager;
        Network active = cm.getActiveNetwork();
        sink.success(Connectivity.connectionTypes(active == null ? null : cm.getNetworkCapabilities(active)));
    }
}
