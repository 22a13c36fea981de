/*
 * Keeps an insertion-ordered set of the networks the request currently matches and reports a
 * default interface from it. A new network is reported at once. When one is lost, the most
 * recently added survivor is reported, or an empty name with index -1 once none remain. The set
 * comes from VpnPlatformInterface.startDefaultInterfaceMonitor and is guarded by its own monitor,
 * and reporting happens outside that lock.
 */
package app.tunnel;

import android.net.ConnectivityManager;
import android.net.Network;

import io.nekohasekai.libbox.InterfaceUpdateListener;

import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;

/** Tracks the available networks and reports the most recent one as the default interface. */
public final class DefaultNetworkCallback extends ConnectivityManager.NetworkCallback {

    public final LinkedHashSet networks;
    public final VpnPlatformInterface platform;

    public DefaultNetworkCallback(LinkedHashSet networks, VpnPlatformInterface platform) {
        this.networks = networks;
        this.platform = platform;
    }

    @Override
    public final void onAvailable(Network network) {
        // Re-adding a network already present leaves it at its old position, so it does not become
        // the newest.
        synchronized (networks) {
            networks.add(network);
        }
        VpnPlatformInterface.notifyDefaultInterface(platform, network);
    }

    @Override
    public final void onLost(Network network) {
        final Network replacement;
        synchronized (networks) {
            networks.remove(network);
            LinkedHashSet linkedHashSet = networks;
            Object last = null;
            if (linkedHashSet instanceof List) {
                List list = (List) linkedHashSet;
                if (!list.isEmpty()) {
                    last = list.get(list.size() - 1);
                }
            } else {
                // Iteration follows insertion order, so the last element seen is the newest
                // remaining network; it stays null when the set is empty.
                Iterator iterator = linkedHashSet.iterator();
                while (iterator.hasNext()) {
                    last = iterator.next();
                }
            }
            replacement = (Network) last;
        }
        if (replacement != null) {
            VpnPlatformInterface.notifyDefaultInterface(platform, replacement);
        } else {
            final InterfaceUpdateListener listener = platform.interfaceListener;
            if (listener != null) {
                listener.updateDefaultInterface("", -1, false, false);
            }
        }
    }
}
