/*
 * Receives ConnectivityManager network callbacks and reacts according to kind. Kind 0 keeps the
 * NetworkTracker's network set in step with capability changes and losses, calling refresh after
 * each change. Other kinds turn capabilities into a list of connection types and post it to the
 * ConnectivityStreamHandler's main handler, so the list is delivered on that handler's thread. A
 * lost network schedules a delayed recheck.
 */
package app.platform;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import java.util.ArrayList;
import java.util.LinkedHashSet;

import connectivity.Connectivity;
import connectivity.ConnectivityCheckTask;
import connectivity.ConnectivityStreamHandler;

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
        // Only kind 1 acts on onAvailable. Kind 0 and every other kind fall back to the platform's
        // default.
        switch (kind) {
            default: {
                super.onAvailable(network);
                break;
            }
            case 1: {
                ConnectivityStreamHandler receiver = (ConnectivityStreamHandler) owner;
                ConnectivityManager cm = receiver.connectivity.connectivityManager;
                NetworkCapabilities caps = cm.getNetworkCapabilities(network);
                ArrayList list = Connectivity.connectionTypes(caps);

                ReplyTask runnable = new ReplyTask(7, receiver, list);
                receiver.mainHandler.post(runnable);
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
                // A usable network is added and an unusable one is removed. The set ignores
                // duplicates, so repeated callbacks for the same network keep one entry. refresh
                // runs after every callback, even when the set did not change.
                boolean isUp = TypefaceCompatBase.Companion.isUsableNetwork(networkCapabilities);
                NetworkTracker tracker = (NetworkTracker) owner;
                LinkedHashSet set = tracker.networks;
                if (isUp) {
                    set.add(network);
                } else {
                    set.remove(network);
                }
                tracker.refresh();
                break;
            }

            default: {
                ConnectivityStreamHandler receiver = (ConnectivityStreamHandler) owner;

                ArrayList list = Connectivity.connectionTypes(networkCapabilities);

                ReplyTask runnable = new ReplyTask(7, receiver, list);
                receiver.mainHandler.post(runnable);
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
                LinkedHashSet set = tracker.networks;
                set.remove(network);
                tracker.refresh();
                break;
            }

            default: {
                ConnectivityStreamHandler receiver = (ConnectivityStreamHandler) owner;

                ConnectivityCheckTask runnable = new ConnectivityCheckTask(6, receiver);
                // onLost carries no capabilities, so a connectivity check is posted to run after
                // 500 ms instead of sending a type list right away.
                receiver.mainHandler.postDelayed(runnable, 500L);
                break;
            }
        }
    }
}
