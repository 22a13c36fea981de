package app.platform;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import delivery.ReplyTask;

import kotlin.jvm.internal.Intrinsics;

import messaging.StreamHandler;

// Kind 0 keeps a tracker's set of usable networks; other kinds forward capability changes.
public final class NetworkWatcher extends ConnectivityManager.NetworkCallback {
    public final int kind;
    public final StreamHandler owner;

    public NetworkWatcher(StreamHandler owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }

    @Override
    public void onAvailable(Network network) {
        // Kind 0 does nothing here beyond the default. Its set changes only through capability and
        // loss callbacks, so a network joins only after its capabilities are checked.
        switch (kind) {
            default: {
                super.onAvailable(network);
                break;
            }
            case 1: {
                x0.a_2 receiver = (x0.a_2) owner;
                ConnectivityManager cm = (ConnectivityManager) receiver.e.f;
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                ArrayList list = K0.a_2.l(caps);

                ReplyTask runnable = new ReplyTask(7, receiver, list);
                // The update is posted to the receiver's handler, so it is handled on that thread
                // and not on the connectivity callback thread.
                receiver.g.post(runnable);
                break;
            }
        }
    }

    @Override
    public final void onCapabilitiesChanged(Network network, NetworkCapabilities networkCapabilities) {
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(network, "network");
                Intrinsics.checkNotNullParameter(networkCapabilities, "caps");
                boolean isUp = TypefaceCompatBase.Companion.isUsableNetwork(networkCapabilities);
                NetworkTracker tracker = (NetworkTracker) owner;
                LinkedHashSet set = (LinkedHashSet) tracker.networks;
                // The set ignores duplicate adds and missing removals. refresh() still runs on
                // every callback, even when the set did not change.
                if (isUp) {
                    set.add(network);
                } else {
                    set.remove(network);
                }
                tracker.refresh();
                break;
            }

            default: {
                x0.a_2 receiver = (x0.a_2) owner;

                ArrayList list = K0.a_2.l(networkCapabilities);

                ReplyTask runnable = new ReplyTask(7, receiver, list);
                receiver.g.post(runnable);
                break;
            }
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(network, "network");
                NetworkTracker tracker = (NetworkTracker) owner;
                LinkedHashSet set = (LinkedHashSet) tracker.networks;
                set.remove(network);
                tracker.refresh();
                break;
            }

            default: {
                x0.a_2 receiver = (x0.a_2) owner;

                D0.c_2 runnable = new D0.c_2(6, receiver);
                // A lost network is reported after a 500 ms delay, not immediately.
                receiver.g.postDelayed(runnable, 500L);
                break;
            }
        }
    }
}
