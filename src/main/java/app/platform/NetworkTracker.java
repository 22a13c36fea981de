/*
 * Keeps the "vne/network" event stream told whether any usable network exists. onListen registers
 * a NetworkWatcher with ConnectivityManager, the watcher edits the networks set, and refresh sends
 * the set's non-emptiness to the current sink. onCancel unregisters the watcher and clears both
 * the sink and the set. onListen calls onCancel first, so a tracker never has more than one
 * registered watcher. The sink, the callback and the set are shared state that stays consistent
 * only while listen and cancel alternate on one thread.
 */
package app.platform;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.os.Handler;
import android.os.Looper;

import java.util.LinkedHashSet;

import kotlin.jvm.internal.Intrinsics;

import messaging.EventSink;
import messaging.StreamHandler;

/**
 * Serves the "vne/network" event channel: while Dart listens, it keeps the usable networks and
 * sends true when at least one is left, false when none is.
 */
public final class NetworkTracker implements StreamHandler {
    public final Context context;
    /**
     * The usable networks. NetworkWatcher kind 0 changes it; its callbacks run on the main looper,
     * the thread that listens and cancels, so no lock is needed.
     */
    public final LinkedHashSet networks = new LinkedHashSet();
    /**
     * Null while nobody listens; refresh then sends nothing.
     */
    public EventSink sink;
    public NetworkWatcher callback;

    public NetworkTracker(Context context) {
        this.context = context;
    }

    @Override
    public final void onListen(EventSink events) {
        Intrinsics.checkNotNullParameter(events, "events");
        // A second listen without a cancel replaces the earlier callback instead of leaking it.
        onCancel();
        sink = events;
        NetworkWatcher watcher = new NetworkWatcher(this, 0);
        callback = watcher;
        // The same request as the engine's default interface monitor: internet networks that are
        // not VPNs, so this app's own tunnel never counts as a way out.
        NetworkRequest request = new NetworkRequest.Builder()
                .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
                .build();
        context.getSystemService(ConnectivityManager.class)
                .registerNetworkCallback(request, watcher, new Handler(Looper.getMainLooper()));
    }

    /** Sends whether any usable network is left; event sinks are called on the main thread. */
    public final void refresh() {
        // Read once into a local so the posted lambda keeps this sink even if onCancel clears the
        // field before the post runs.
        final EventSink events = sink;
        if (events == null) {
            return;
        }
        // Computed now rather than inside the posted task, so the event reflects the set at the
        // moment of this change and not a later one.
        final boolean up = !networks.isEmpty();
        new Handler(Looper.getMainLooper()).post(() -> events.success(up));
    }

    @Override
    public final void onCancel() {
        NetworkWatcher watcher = callback;
        if (watcher != null) {
            context.getSystemService(ConnectivityManager.class).unregisterNetworkCallback(watcher);
        }
        callback = null;
        sink = null;
        // Without a callback the set is no longer kept up to date; a later listen rebuilds it from
        // the networks the system reports again.
        networks.clear();
    }
}
