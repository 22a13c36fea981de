/*
 * Robolectric tests that drive the VPN tunnel through AppStart's text commands, where each app.run
 * call returns the lines the app emitted and the tests compare those lines. launch() runs before
 * every test. It picks a free port, answers prepare with ok and subscribes to the events channel,
 * so status and stats events show up in later outputs. stop() runs after every test. The start and
 * select helpers wrap their arguments in JSON that carries the same clash port and secret that
 * config() writes into the engine config.
 */
package world.vne.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.system.OsConstants;
import app.tunnel.VpnPlatformInterface;
import io.nekohasekai.libbox.*;
import java.io.File;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;
import start.AppStart;

/**
 * The Robolectric runner supplies the Android framework shadows, such as the package manager
 * shadow used to map uid 0 to packages.
 */
@RunWith(RobolectricTestRunner.class)
public class TunnelServiceTest {
    /**
     * The route list expected whenever auto_route is on: the default IPv4 and IPv6 routes, with
     * IPv6 printed in Java's full form.
     */
    static final String ROUTES = "routes [0.0.0.0/0 -> 0.0.0.0 mtu 0, 0:0:0:0:0:0:0:0/0 -> 0:0:0:0:0:0:0:0 mtu 0]";
    /**
     * The event every stop path must emit; assertStopped looks for it.
     */
    static final String OFF = "event vne/engine/events: {\"state\":\"disconnected\",\"error\":null,\"since\":null,\"type\":\"status\"}";
    static final String DESTROYED = "service VneVpnService destroyed";
    final AppStart app = new AppStart();
    /**
     * The clash API port, written into the config and passed to start and select so both reach the
     * same controller.
     */
    int port;

    @Before public void launch() throws Exception {
        app.launch();
        // The socket is closed as soon as the port is read, so the engine can bind that port
        // later.
        try (ServerSocket s = new ServerSocket(0)) { port = s.getLocalPort(); }
        app.run("call vne/engine prepare");
        app.run("answer ok");
        // Without this subscription, no event lines such as OFF would appear in run outputs.
        app.run("listen vne/engine/events");
    }

    @After public void stop() throws Exception { app.run("call vne/engine stop"); }

    /**
     * The dns argument is pasted in just before "outbounds", so it must be empty or end with a
     * comma. The selector tag is "vne", with outbounds a and b that select() switches between.
     */
    String config(String tun, String dns) {
        return "{\"inbounds\":[{\"type\":\"tun\"," + tun + "}]," + dns + "\"outbounds\":[{\"type\":\"selector\",\"tag\":\"vne\",\"outbounds\":[\"a\",\"b\"]}],"
                + "\"experimental\":{\"clash_api\":{\"external_controller\":\"127.0.0.1:" + port + "\",\"secret\":\"s\"}}}";
    }

    /**
     * Tun config with one IPv4 address, auto_route on and no dns block.
     */
    String config() { return config("\"address\":\"172.19.0.1/30\",\"auto_route\":true", ""); }

    List<String> start(String config) throws Exception {
        return app.run("call vne/engine start " + new JSONObject().put("config", config).put("clashPort", port).put("clashSecret", "s"));
    }

    List<String> select(String tag) throws Exception {
        return app.run("call vne/engine select " + new JSONObject().put("tag", tag).put("clashPort", port).put("clashSecret", "s"));
    }

    /**
     * Drains the iterator, so it can be read only once.
     */
    static List<String> strings(StringIterator it) {
        List<String> list = new ArrayList<>();
        while (it.hasNext()) list.add(it.next());
        return list;
    }

    @Test public void tunGetsAddressesRoutesDnsAndExcludedApps() throws Exception {
        // Of the two excluded packages, only com.android.settings is expected in the output;
        // com.example.missing is dropped. MTU 9000 appears even though the config sets none.
        List<String> out = start(config("\"address\":[\"172.19.0.1/30\",\"fdfe::1/126\"],\"auto_route\":true,"
                + "\"exclude_package\":[\"com.android.settings\",\"com.example.missing\"]", "\"dns\":{\"servers\":[{\"address\":\"1.1.1.1\"}]},"));
        assertTrue(out.toString(), out.contains("tun VNE mtu 9000 addresses [172.19.0.1/30, fdfe:0:0:0:0:0:0:1/126] " + ROUTES
                + " dns [1.1.1.1] excluded [com.android.settings]"));
    }

    @Test public void tunWithoutAutoRouteGetsAddressesOnlyAndDisabledDnsGetsNoServers() throws Exception {
        List<String> out = start(config("\"address\":\"172.19.0.1/30\",\"auto_route\":false", "\"dns\":{\"servers\":[{\"address\":\"1.1.1.1\"}]},"));
        // With auto_route false, routes are empty and dns is null, even though a DNS server is
        // configured.
        assertTrue(out.toString(), out.contains("tun VNE mtu 9000 addresses [172.19.0.1/30] routes [] dns null excluded null"));
        // readTun is reached by reflection and its options are fed straight to openTun. This
        // checks that dnsMode "disabled" alone suppresses DNS while auto_route still yields
        // ROUTES.
        TunOptions options = ReflectionHelpers.callStaticMethod(CommandServer.class, "readTun", ReflectionHelpers.ClassParameter.from(JSONObject.class,
                new JSONObject(config("\"address\":\"10.0.0.2/32\",\"auto_route\":true", "\"dns\":{\"servers\":[{\"address\":\"1.1.1.1\"}]},"))));
        ReflectionHelpers.setField(options, "dnsMode", "disabled");
        ((VpnPlatformInterface) app.tunnel().platformInterface.getValue()).openTun(options);
        // "wait 0" collects the lines that openTun produced.
        assertEquals(List.of("tun VNE mtu 9000 addresses [10.0.0.2/32] " + ROUTES + " dns null excluded null"), app.run("wait 0"));
    }

    @Test public void interfacesConnectionOwnerAndDefaultInterfaceMonitor() throws Exception {
        start(config());
        VpnPlatformInterface platform = new VpnPlatformInterface(app.tunnel());
        List<String> updates = new ArrayList<>();
        // Each monitor callback is recorded as "name index expensive constrained", so the order
        // and number of updates can be asserted.
        platform.startDefaultInterfaceMonitor((name, index, expensive, constrained) -> updates.add(name + " " + index + " " + expensive + " " + constrained));
        app.run("network up");
        java.net.NetworkInterface lo = java.net.NetworkInterface.getByName("lo");
        assertEquals(List.of("lo " + lo.getIndex() + " false false"), updates);

        NetworkInterfaceIterator interfaces = platform.getInterfaces();
        io.nekohasekai.libbox.NetworkInterface found = interfaces.next();
        // Only lo is up under Robolectric, so exactly one interface must come back.
        assertFalse(interfaces.hasNext());
        List<String> addresses = new ArrayList<>();
        // Strips the scope suffix, so "0:0:0:0:0:0:0:1%lo" becomes "0:0:0:0:0:0:0:1" before "/128"
        // is appended.
        for (InterfaceAddress a : lo.getInterfaceAddresses()) addresses.add(a.getAddress().getHostAddress().replaceAll("%.*", "") + "/" + a.getNetworkPrefixLength());
        // Compares the whole interface in one list, so a failure shows every field: type 0,
        // metered true, and flags built from lo's real state.
        assertEquals(List.of("lo", lo.getIndex(), 0, true, OsConstants.IFF_UP | OsConstants.IFF_RUNNING | OsConstants.IFF_LOOPBACK
                        | (lo.supportsMulticast() ? OsConstants.IFF_MULTICAST : 0), addresses),
                List.of(field(found, "name"), field(found, "index"), field(found, "type"), field(found, "metered"), field(found, "flags"),
                        strings((StringIterator) field(found, "addresses"))));

        // Robolectric's ConnectivityManager answers uid 0 for every connection.
        shadowOf(app.app.getPackageManager()).setPackagesForUid(0, "com.android.settings", "com.example.other");
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // A real loopback TCP connection gives findConnectionOwner genuine ports. Protocol 6 is
        // TCP.
        try (ServerSocket server = new ServerSocket(0, 1, loopback); Socket client = new Socket(loopback, server.getLocalPort())) {
            ConnectionOwner owner = platform.findConnectionOwner(6, loopback.getHostAddress(), client.getLocalPort(), loopback.getHostAddress(), server.getLocalPort());
            // Uid 0 maps to both packages; the first one becomes userName.
            assertEquals(List.of(0, "com.android.settings", List.of("com.android.settings", "com.example.other")),
                    List.of(owner.getUserId(), field(owner, "userName"), strings((StringIterator) field(owner, "androidPackageNames"))));
        }

        app.run("network down");
        // Losing the network reports an empty name with index -1, and getInterfaces then returns
        // nothing.
        assertEquals(List.of("lo " + lo.getIndex() + " false false", " -1 false false"), updates);
        assertFalse(platform.getInterfaces().hasNext());
        platform.closeDefaultInterfaceMonitor(null);
        app.run("network up");
        // Once the monitor is closed, a later network change adds no update, so the count stays at
        // 2.
        assertEquals(2, updates.size());
    }

    /**
     * Reads a field by reflection for values that the libbox objects here expose only as fields.
     */
    static Object field(Object o, String name) { return ReflectionHelpers.getField(o, name); }

    @Test public void engineLogKeepsWarnAndAboveCleanedAndCutAndClearLogsDeletesIt() throws Exception {
        start(config());
        String longText = "x".repeat(1500);
        // Each line is "level text". Levels 0 to 3 map to PANIC, FATAL, ERROR and WARN, and levels
        // 4 and 5 must be dropped. The ANSI colour codes and the 1500-character line test cleaning
        // and cutting.
        for (String line : List.of("0 p", "1 f", "2 \u001B[31mred\u001B[0m e", "3 w", "4 info", "5 debug", "3 " + longText)) app.run("engine-log " + line);
        List<String> reply = app.run("call vne/engine engineLog");
        // Strips the reply prefix to leave the JSON array of lines.
        JSONArray lines = new JSONArray(reply.get(0).substring("reply vne/engine engineLog: ".length()));
        List<String> texts = new ArrayList<>();
        // Removes the leading timestamp, which ends in Z, so the comparison does not depend on the
        // time.
        for (int i = 0; i < lines.length(); i++) texts.add(lines.getString(i).replaceFirst("^\\S+Z ", ""));
        // The long line is cut to 1000 characters plus an ellipsis.
        assertEquals(List.of("PANIC p", "FATAL f", "ERROR red e", "WARN w", "WARN " + longText.substring(0, 1000) + "\u2026"), texts);
        app.tunnel().clearLogs();
        // clearLogs must delete the log file, and the next engineLog reply must be empty.
        assertFalse(new File(app.app.getFilesDir(), "vne/engine.log").exists());
        assertEquals(List.of("reply vne/engine engineLog: []"), app.run("call vne/engine engineLog"));
    }

    @Test public void statusBecomesStatsEventAndSavesAlwaysOnFlagsOnlyOnChange() throws Exception {
        start(config());
        String flags = "reply vne/engine lockdown: {\"alwaysOn\":false,\"lockdown\":false}";
        assertEquals(List.of(flags), app.run("call vne/engine lockdown"));
        // Wipes the saved flags to observe whether a later status rewrites them.
        app.app.getSharedPreferences("vne_engine_state", 4).edit().remove("alwaysOn").remove("lockdown").commit();
        assertEquals(List.of("event vne/engine/events: {\"type\":\"stats\",\"up\":1200,\"down\":3400,\"totalUp\":56000,\"totalDown\":78000}"),
                app.run("engine-status 1200 3400 56000 78000"));
        // Flags are not written again while the cached lockdownState is unchanged.
        assertEquals(List.of("reply vne/engine lockdown: null"), app.run("call vne/engine lockdown"));
        // Clearing the cache makes the next status count as a change, so the flags are saved
        // again.
        app.tunnel().lockdownState = null;
        app.run("engine-status 1 2 3 4");
        assertEquals(List.of(flags), app.run("call vne/engine lockdown"));
    }

    @Test public void notificationDisconnectStopsTunnel() throws Exception {
        start(config());
        // Taps the Disconnect action of notification 1; the first output line must be the
        // STOP_BY_USER intent sent to the service.
        List<String> out = app.run("tap 1 Disconnect");
        assertEquals("service VneVpnService world.vne.engine.STOP_BY_USER", out.get(0));
        assertStopped(out, "dart <- vne/engine userTurnedOff", DESTROYED);
    }

    /**
     * Checks the disconnected event, the removed notification and any extra lines. A failing
     * select then proves the clash API is gone.
     */
    void assertStopped(List<String> out, String... more) throws Exception {
        assertTrue(out.toString(), out.containsAll(List.of(OFF, "notification 1 removed")) && out.containsAll(List.of(more)));
        assertTrue(select("a").get(0).startsWith("error vne/engine select: select_failed"));
    }

    @Test public void revokeAndServiceStopDisconnect() throws Exception {
        start(config());
        // Revoking consent must stop the tunnel as fully as a user stop.
        assertStopped(app.run("revoke"), DESTROYED);
        // After revoke, consent is prepared again before the second start.
        app.run("call vne/engine prepare");
        app.run("answer ok");
        start(config());
        app.tunnel().serviceStop();
        // serviceStop's output appears later, so "wait 0" collects it.
        assertStopped(app.run("wait 0"), DESTROYED);
    }

    @Test public void serviceReloadReopensTunAndOnDestroyStopsEngine() throws Exception {
        start(config());
        // A null reply means the selection succeeded.
        assertEquals(List.of("reply vne/engine select: null"), select("a"));
        app.tunnel().serviceReload();
        assertEquals(List.of("tun VNE mtu 9000 addresses [172.19.0.1/30] " + ROUTES + " dns null excluded null"), app.run("wait 0"));
        // Selecting after the reload shows the clash API is still up.
        assertEquals(List.of("reply vne/engine select: null"), select("b"));
        // Destroying the service directly, outside any stop command, must still stop the engine.
        app.services.remove(VneVpnService.class.getName()).destroy();
        assertStopped(app.run("wait 0"));
    }

    @Test public void configThatIsNotJsonIsAnErrorAndTheHandOffFileGoes() throws Exception {
        // No clashPort or secret is given, because decoding fails first.
        List<String> out = app.run("call vne/engine start " + new JSONObject().put("config", "not json"));
        assertTrue(out.toString(), out.stream().anyMatch(l -> l.matches("event vne/engine/events: \\{\"state\":\"error\",\"error\":\"decode config: .+\",\"since\":null,\"type\":\"status\"}")));
        assertTrue(out.toString(), out.contains(DESTROYED));
        // The config hand-off file must not be left behind after the failure.
        assertFalse(new File(app.app.getFilesDir(), "vne/config.json").exists());
    }
}
