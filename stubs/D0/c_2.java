// Stand-in for the Dart package connectivity_plus: a deferred step. Kind 6 (run after a network
// loss, when the next default network may already be up) sends the current connection types.
package D0;

import android.net.ConnectivityManager;
import android.net.Network;

import messaging.EventSink;

public final class c_2 implements Runnable {
    private final int kind;
    private final Object target;

    public c_2(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        if (kind != 6) {
            return;
        }
        x0.a_2 receiver = (x0.a_2) target;
        EventSink sink = receiver.f;
        if (sink == null) {
            return;
        }
        ConnectivityManager cm = receiver.e.f;
        Network active = cm.getActiveNetwork();
        sink.success(K0.a_2.l(active == null ? null : cm.getNetworkCapabilities(active)));
    }
}
