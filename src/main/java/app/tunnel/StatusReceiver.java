/*
 * Turns broadcasts from the VPN service into maps for the event sink given at construction. STATS
 * becomes a traffic map. STATUS becomes a state map, which comes from the persisted preferences
 * instead when the broadcast is too old. USER_OFF is handed to a CallbackTask on the plugin's main
 * handler and produces no event. Every event is posted to the main handler rather than sent from
 * onReceive directly, and actions with no matching case send nothing.
 */
package app.tunnel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.SystemClock;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import callbacks.CallbackTask;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import messaging.EventSink;

/** Fans the service broadcasts out to the dart EventChannel as {type, ...} maps. */
public final class StatusReceiver extends BroadcastReceiver {
    public StatusReceiver(VneEnginePlugin plugin, EventSink sink) { this.plugin = plugin; this.eventSink = sink; }
    public final VneEnginePlugin plugin;
    /**
     * Events go to this sink, captured when the receiver was created, even if the plugin later
     * replaces its own eventSink field.
     */
    public final EventSink eventSink;
    @Override public void onReceive(Context ctx, Intent intent) {
        Map<String, Object> event = null;
        // USER_OFF carries no payload and is handed to a CallbackTask on the main looper instead
        // of becoming an event.
        if ("world.vne.engine.USER_OFF".equals(intent != null ? intent.getAction() : null)) {
            plugin.mainHandler.post(new CallbackTask(4, plugin));
            return;
        }
        if (intent != null) {
            Context context = plugin.context;
            // A STATUS broadcast sent more than two seconds ago is stale;
            // the persisted state is read instead.
            long elapsedRealtime = SystemClock.elapsedRealtime();
            String action = intent.getAction();
            if (action != null) {
                // The switch goes by the action's hash, and each case then checks the exact
                // string, so an action whose hash merely collides leaves event null and nothing is
                // sent.
                switch (action.hashCode()) {
                    case -1354220464:
                    if (!action.equals("world.vne.engine.STATS")) break;
                    // Missing extras read as 0, so a STATS broadcast without extras still yields a
                    // map of zeros.
                    Long _up = intent.getLongExtra("up", 0L);
                    Long _down = intent.getLongExtra("down", 0L);
                    Long _totalUp = intent.getLongExtra("totalUp", 0L);
                    Long _totalDown = intent.getLongExtra("totalDown", 0L);
                    event = MapsKt.mapOf(
                            new Pair("type", "stats"),
                            new Pair("up", _up),
                            new Pair("down", _down),
                            new Pair("totalUp", _totalUp),
                            new Pair("totalDown", _totalDown)
                    );
                    break;
                    case 968838721:
                    if (!action.equals("world.vne.engine.STATUS")) break;
                    Map<String, Object> status;
                    long sentAt = intent.getLongExtra("sentAt", 0L);
                    // sentAt is compared with elapsedRealtime, so it is taken as a time on that
                    // clock. Example: sentAt 10000 and now 12500 gives 2500 > 2000, so the
                    // preferences win. A missing sentAt (0) always uses the broadcast's own
                    // extras.
                    if (sentAt > 0L && elapsedRealtime - sentAt > 2000L) {
                        SharedPreferences statePrefs = context.getSharedPreferences("vne_engine_state", Context.MODE_MULTI_PROCESS);
                        long _since = statePrefs.getLong("since", 0L);
                        String _state = statePrefs.getString("state", null);
                        String _error = statePrefs.getString("error", null);
                        // Here a missing state becomes disconnected, and a since of 0 or less
                        // becomes null.
                        status = MapsKt.mapOf(
                                new Pair("state", _state == null ? "disconnected" : _state),
                                new Pair("error", _error),
                                new Pair("since", _since > 0L ? Long.valueOf(_since) : null)
                        );
                    } else {
                        // Unlike the preference branch, this branch leaves a missing state extra
                        // as null in the map.
                        long _since = intent.getLongExtra("since", 0L);
                        String _state = intent.getStringExtra("state");
                        String _error = intent.getStringExtra("error");
                        status = MapsKt.mapOf(
                                new Pair("state", _state),
                                new Pair("error", _error),
                                new Pair("since", _since > 0L ? Long.valueOf(_since) : null)
                        );
                    }
                    if (status.isEmpty()) {
                        event = Collections.singletonMap("type", "status");
                        break;
                    }
                    // The map is copied into a mutable LinkedHashMap so type can be added after
                    // the state, error and since entries.
                    status = new LinkedHashMap<String, Object>(status);
                    status.put("type", "status");
                    event = status;
                    break;
                }
            }
            Map<String, Object> sent = event;
            if (sent != null) {
                // sent is an effectively final copy so the lambda can capture it; delivery happens
                // later on the main looper.
                plugin.mainHandler.post(() -> eventSink.success(sent));
            }
        }
    }
}
