/*
 * Drives the vne/engine method channel and its vne/engine/events stream end to end through
 * AppStart. AppStart takes script lines such as call, answer, listen, kill-tunnel or wait, and
 * returns the lines printed in response. Tests cover consent in prepare, start and stop of the
 * tunnel service, status reporting including the dead-tunnel error, and proxy selection through
 * the Clash API. They also cover file removal by forget, the engine log, and the stats and
 * user-stop events. Each test gets a freshly launched app and a free local port for the Clash
 * controller, and tests that start the tunnel mostly end with stop.
 */
package app.tunnel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.SystemClock;

import app.platform.TypefaceCompatBase;
import channels.CallResult;
import start.AppStart;

import java.io.File;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EngineChannelTest {
    static final String EVENTS = "event vne/engine/events: ";
    static final String DEAD = "\"the tunnel process stopped\"";
    /**
     * The dead-tunnel event lists type first, unlike the events built by event(), so it is written
     * out literally.
     */
    static final String DEAD_EVENT = EVENTS + "{\"type\":\"status\",\"state\":\"error\",\"error\":" + DEAD + ",\"since\":null}";
    final AppStart app = new AppStart();
    int port;

    @Before public void launch() throws Exception {
        app.launch();
        // Binding port 0 and closing at once yields a local port that was free just then. It
        // becomes the Clash controller address in config().
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
    }

    /** Runs the lines; "since" times read as T. */
    List<String> run(String... lines) throws Exception {
        List<String> out = new ArrayList<>();
        // since holds a time that differs per run, so any number there is replaced by T before
        // comparing.
        for (String line : lines) for (String l : app.run(line)) out.add(l.replaceAll("\"since\":\\d+", "\"since\":T"));
        return out;
    }

    String config() throws Exception {
        // The inbound excludes one installed and one uninstalled package. excludedApps later
        // reports each of them, while the tun excludes only the installed one.
        return new JSONObject()
                .put("inbounds", new JSONArray().put(new JSONObject().put("type", "tun").put("address", "172.19.0.1/30")
                        .put("auto_route", true).put("exclude_package", new JSONArray().put("com.android.settings").put("com.example.missing"))))
                .put("outbounds", new JSONArray().put(new JSONObject().put("type", "selector").put("tag", "vne")
                        .put("outbounds", new JSONArray().put("a").put("b"))))
                .put("experimental", new JSONObject().put("clash_api", new JSONObject()
                        .put("external_controller", "127.0.0.1:" + port).put("secret", "s"))).toString();
    }

    /** Prepares and starts the tunnel. */
    List<String> start() throws Exception {
        String args = new JSONObject().put("config", config()).put("clashPort", port).put("clashSecret", "s").toString();
        // Consent must be granted before start, so every start goes through prepare and "answer
        // ok" first.
        return run("call vne/engine prepare", "answer ok", "call vne/engine start " + args);
    }

    static String event(String state, String error, String since) {
        // Status events carry type last. Status replies below have the same fields without type.
        return EVENTS + String.format("{\"state\":\"%s\",\"error\":%s,\"since\":%s,\"type\":\"status\"}", state, error, since);
    }

    static String status(String state, String error, String since) {
        return "reply vne/engine status: " + String.format("{\"state\":\"%s\",\"error\":%s,\"since\":%s}", state, error, since);
    }

    /** Calls the channel as Dart does, but lets Android start no service yet. */
    List<Object> call(String method, Object args) {
        List<Object> replies = new ArrayList<>();
        // Bypasses the script runner, so replies land in the returned list only as they arrive.
        // The caller checks its size after later script steps.
        app.activity.messenger.call("vne/engine", method, args, new CallResult() {
            public void success(Object result) { replies.add(result); }
            public void error(String code, String message, Object details) { replies.add(code); }
            public void notImplemented() { replies.add("notImplemented"); }
        });
        return replies;
    }

    /**
     * Stop prints service and event lines in no fixed order, so both sides are compared sorted.
     */
    static List<String> sorted(List<String> lines) { return lines.stream().sorted().collect(Collectors.toList()); }

    File vne() { return new File(app.app.getFilesDir(), "vne"); }

    /**
     * The plugin is the handler registered under vne/engine. It is cast so tests can call
     * lifecycle methods such as onDetachedFromActivity directly.
     */
    VneEnginePlugin plugin() { return (VneEnginePlugin) app.activity.messenger.methodHandlers.get("vne/engine"); }

    @Test public void prepareAsksOnceAndAnswersThroughTheConsentResult() throws Exception {
        assertEquals(List.of("activity  .ConfirmDialog", "reply vne/engine prepare: false"),
                run("call vne/engine prepare", "answer cancel"));
        assertEquals(List.of("activity  .ConfirmDialog",
                        "error vne/engine prepare: cancelled superseded by another prepare call", "activity  .ConfirmDialog",
                        "reply vne/engine prepare: true"),
                run("call vne/engine prepare", "call vne/engine prepare", "answer ok"));
        assertEquals(List.of("reply vne/engine prepare: true"), run("call vne/engine prepare"));
    }

    @Test public void prepareWithoutActivityFails() throws Exception {
        run("call vne/engine prepare");
        // Detaching while consent is pending fails the waiting call. After that, with no activity,
        // prepare fails at once.
        plugin().onDetachedFromActivity();
        assertEquals("error vne/engine prepare: prepare_cancelled the activity detached before vpn consent returned",
                app.out.get(app.out.size() - 1));
        assertEquals(List.of("error vne/engine prepare: no_activity vpn consent needs a foreground activity"),
                run("call vne/engine prepare"));
    }

    @Test public void startRunsTheEngineAndStopEndsIt() throws Exception {
        // start without a config is bad_args, and an unknown method is notImplemented.
        assertEquals(List.of("error vne/engine start: bad_args start requires a config", "notImplemented vne/engine bogus"),
                run("call vne/engine start {\"clashPort\": 1}", "call vne/engine bogus"));
        app.run("listen vne/engine/events");
        List<String> out = start();
        // The tun line is checked and removed first so the rest can be compared in order.
        // auto_route adds the IPv4 and IPv6 default routes, and only the installed package is
        // excluded.
        assertTrue(out.remove("tun VNE mtu 9000 addresses [172.19.0.1/30] routes [0.0.0.0/0 -> 0.0.0.0 mtu 0, "
                + "0:0:0:0:0:0:0:0/0 -> 0:0:0:0:0:0:0:0 mtu 0] dns null excluded [com.android.settings]"));
        assertEquals(List.of("activity  .ConfirmDialog", "reply vne/engine prepare: true", "reply vne/engine start: null",
                "service VneVpnService world.vne.engine.START", "notification 1: VNE: connected to auto | null [Disconnect]",
                event("connecting", "null", "null"), event("connected", "null", "T")), out);
        // The config file written for the engine is gone once the tunnel is up.
        assertFalse(new File(vne(), "config.json").exists());
        assertEquals(sorted(List.of("reply vne/engine stop: null", "service VneVpnService world.vne.engine.STOP",
                event("disconnected", "null", "null"), "service VneVpnService destroyed", "notification 1 removed",
                event("disconnected", "null", "null"))), sorted(run("call vne/engine stop")));
    }

    @Test public void statusTurnsADeadTunnelIntoAnError() throws Exception {
        start();
        assertEquals(List.of(status("connected", "null", "T")), run("call vne/engine status"));
        // After the tunnel process is killed, status no longer echoes the saved connected state.
        // It reports the error instead, with since null.
        assertEquals(List.of(status("error", DEAD, "null")), run("kill-tunnel", "call vne/engine status"));
    }

    @Test public void deadTunnelRuleChecksOnlyConnectedOrConnectingAndStartResetsIt() throws Exception {
        app.run("listen vne/engine/events");
        assertEquals(List.of(status("disconnected", "null", "null")), run("call vne/engine status"));
        // Saving connecting with no tunnel running makes the next status emit the dead-tunnel
        // event once and reply with the error.
        TypefaceCompatBase.Companion.saveState(app.app, "connecting", null, 0L);
        assertEquals(List.of(DEAD_EVENT, status("error", DEAD, "null")), run("call vne/engine status"));
        // A repeated status replies with the error again but sends no second event.
        assertEquals(List.of(status("error", DEAD, "null")), run("call vne/engine status"));
        TypefaceCompatBase.Companion.saveState(app.app, "connected", null, 5L);
        // start is sent without running the service. Status then reads disconnected, so the saved
        // connected state was reset, and the single reply shows start was already answered.
        List<Object> replies = call("start", Map.of("config", config(), "clashPort", port));
        assertEquals(status("disconnected", "null", "null"), run("call vne/engine status").get(0));
        assertEquals(1, replies.size());
        run("call vne/engine stop");
    }

    @Test public void selectPutsTheProxyThroughTheClashApi() throws Exception {
        start();
        String select = "call vne/engine select {\"tag\": \"%s\", \"clashPort\": %d, \"clashSecret\": \"%s\"}";
        // The right secret gives null. A wrong secret surfaces as HTTP 401 and an unknown tag as
        // 400, both select_failed. A missing tag, a missing clashPort or clashPort 0 are all
        // bad_args.
        assertEquals(List.of("reply vne/engine select: null",
                        "error vne/engine select: select_failed clash api: selecting b returned HTTP 401",
                        "error vne/engine select: select_failed clash api: selecting nowhere returned HTTP 400",
                        "error vne/engine select: bad_args select requires a tag",
                        "error vne/engine select: bad_args select requires the clash api",
                        "error vne/engine select: bad_args select requires the clash api"),
                run(String.format(select, "b", port, "s"), String.format(select, "b", port, "wrong"),
                        String.format(select, "nowhere", port, "s"), "call vne/engine select {\"clashPort\": 1}",
                        "call vne/engine select {\"tag\": \"b\"}", "call vne/engine select {\"tag\": \"b\", \"clashPort\": 0}"));
        run("call vne/engine stop");
    }

    @Test public void forgetStopsAndRemovesTheEngineFiles() throws Exception {
        start();
        // Logging one line creates engine.log, so forget has three files to remove.
        run("engine-log 2 dial tcp: connection refused");
        assertTrue(new File(vne(), "config.json").createNewFile());
        assertTrue(new File(vne(), "oom_draft").createNewFile());
        assertTrue(new File(vne(), "engine.log").exists());
        List<String> out = run("call vne/engine forget");
        assertTrue(out.toString(), out.contains("reply vne/engine forget: null"));
        assertTrue(out.toString(), out.contains("service VneVpnService destroyed"));
        // list() must return an empty array, which also needs the vne directory itself to remain;
        // a null array would make List.of throw.
        assertEquals(List.of(), List.of(vne().list()));
    }

    @Test public void engineLogReturnsTheLoggedLines() throws Exception {
        // Before any start there is no log, and the reply is an empty list.
        assertEquals(List.of("reply vne/engine engineLog: []"), run("call vne/engine engineLog"));
        start();
        List<String> out = run("engine-log 2 dial tcp: connection refused", "call vne/engine engineLog");
        // The single entry is a timestamp ending in Z, then the level ERROR, then the logged
        // message.
        assertTrue(out.toString(), out.size() == 1 && out.get(0).matches(
                "reply vne/engine engineLog: \\[\"\\S+Z ERROR dial tcp: connection refused\"]"));
        run("call vne/engine stop");
    }

    @Test public void excludedAppsAndLockdownOnlyWhileConnected() throws Exception {
        List<String> none = List.of("reply vne/engine excludedApps: null", "reply vne/engine lockdown: null");
        // Both replies are null while no tunnel is up, and again after stop.
        assertEquals(none, run("call vne/engine excludedApps", "call vne/engine lockdown"));
        start();
        // While connected, each configured package is listed as excluded or not_installed, and
        // lockdown reports both flags false.
        assertEquals(List.of("reply vne/engine excludedApps: [{\"package\":\"com.android.settings\",\"status\":\"excluded\"},"
                        + "{\"package\":\"com.example.missing\",\"status\":\"not_installed\"}]",
                        "reply vne/engine lockdown: {\"alwaysOn\":false,\"lockdown\":false}"),
                run("call vne/engine excludedApps", "call vne/engine lockdown"));
        run("call vne/engine stop");
        assertEquals(none, run("call vne/engine excludedApps", "call vne/engine lockdown"));
    }

    @Test public void eventsCarryStatsAndTheUserTurningTheTunnelOff() throws Exception {
        app.run("listen vne/engine/events");
        start();
        // "engine-status 1 2 3 4" appears as up, down, totalUp and totalDown of a stats event.
        assertEquals(List.of(EVENTS + "{\"type\":\"stats\",\"up\":1,\"down\":2,\"totalUp\":3,\"totalDown\":4}"),
                run("engine-status 1 2 3 4"));
        // Tapping Disconnect on notification 1 tells Dart userTurnedOff and stops the service with
        // STOP_BY_USER.
        List<String> out = run("tap 1 Disconnect");
        assertTrue(out.toString(), out.contains("dart <- vne/engine userTurnedOff")
                && out.contains("service VneVpnService world.vne.engine.STOP_BY_USER"));
    }

    @Test public void pollReportsADeadTunnelWhileListening() throws Exception {
        app.run("listen vne/engine/events");
        start();
        // With the stream cancelled, neither a stats broadcast nor a killed tunnel prints
        // anything, even after two seconds.
        assertEquals(List.of(), run("cancel vne/engine/events", "broadcast world.vne.engine.STATS", "kill-tunnel", "wait 2000"));
        // Listening again lets the next poll within two seconds find the dead tunnel and emit the
        // error event.
        assertEquals(List.of(DEAD_EVENT), run("listen vne/engine/events", "wait 2000"));
    }

    @Test public void staleStatusBroadcastGivesTheSavedState() throws Exception {
        // Waiting first moves the clock forward, so that now - 2001 is a positive time distinct
        // from 0.
        run("wait 3000", "listen vne/engine/events");
        long now = SystemClock.elapsedRealtime();
        List<String> out = new ArrayList<>();
        // A sentAt of 0 and a broadcast exactly 2000 ms old are taken as connected. At 2001 ms old
        // the broadcast is stale, and the saved state, here disconnected, is emitted instead.
        for (long sentAt : new long[] {0, now - 2000, now - 2001}) {
            app.app.sendBroadcast(new Intent("world.vne.engine.STATUS").setPackage(app.app.getPackageName())
                    .putExtra("state", "connected").putExtra("since", 5L).putExtra("sentAt", sentAt));
            out.addAll(run("wait 0"));
        }
        assertEquals(List.of(event("connected", "null", "T"), event("connected", "null", "T"),
                event("disconnected", "null", "null")), out);
    }
}
