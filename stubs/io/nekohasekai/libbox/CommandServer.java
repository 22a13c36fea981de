// Stand-in for libbox's command server and the service it runs (libbox is not served by any registry).
package io.nekohasekai.libbox;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A service proxies nothing: it is the tun, the default interface monitor and the Clash API's
 * proxy selection. Errors are unchecked (a reload runs where checked ones cannot be thrown).
 */
public final class CommandServer {
    private final PlatformInterface platform;
    private final Map<String, String> selected = new ConcurrentHashMap<>();
    private boolean started, closed;
    private int tunFd = -1;
    private InterfaceUpdateListener monitor;
    private volatile String defaultInterface = "";
    private HttpServer clashApi;
    // Read on the HTTP server's thread; replaced only while no server runs.
    private volatile Map<String, List<String>> selectors = new HashMap<>();
    private volatile String secret = "";

    CommandServer(PlatformInterface platform) {
        this.platform = platform;
    }

    public synchronized void start() {
        if (closed) throw new IllegalStateException("command server: closed");
        // Only marks the server started and opens nothing, whereas libbox's command server starts
        // listening on its command socket here.
        started = true;
    }

    public synchronized void startOrReloadService(String configJson, OverrideOptions options) {
        if (!started || closed) throw new IllegalStateException("command server: not started");
        JSONObject config;
        try {
            config = new JSONObject(configJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException("decode config: " + e.getMessage(), e);
        }
        TunOptions tun = readTun(config);
        JSONObject clash = config.optJSONObject("experimental");
        clash = clash == null ? null : clash.optJSONObject("clash_api");
        String address = clash == null ? "" : clash.optString("external_controller");
        InetSocketAddress controller = address.isEmpty() ? null : loopback(address);
        Map<String, List<String>> groups = new HashMap<>();
        JSONArray outbounds = config.optJSONArray("outbounds");
        for (int i = 0; outbounds != null && i < outbounds.length(); i++) {
            JSONObject outbound = outbounds.optJSONObject(i);
            if (outbound != null && "selector".equals(outbound.optString("type"))) {
                // Only the member tags are read and a selector's "default" is ignored, so selected
                // gives null for a group until a PUT, unlike sing-box, which starts a selector on
                // its default or first member.
                groups.put(outbound.optString("tag"), strings(outbound.opt("outbounds")));
            }
        }
        closeService();
        selectors = groups;
        secret = clash == null ? "" : clash.optString("secret");
        selected.clear(); // a selection belongs to the service it was made in
        try {
            if (tun != null) tunFd = platform.openTun(tun);
            monitor = (name, index, expensive, constrained) -> defaultInterface = name;
            platform.startDefaultInterfaceMonitor(monitor);
            if (controller != null) clashApi = serve(controller);
        } catch (RuntimeException e) {
            closeService();
            throw e;
        }
    }

    /** The tun descriptor is the platform's to close; the service only forgets it. */
    public synchronized void closeService() {
        if (clashApi != null) clashApi.stop(0);
        if (monitor != null) platform.closeDefaultInterfaceMonitor(monitor);
        clashApi = null;
        monitor = null;
        defaultInterface = "";
        tunFd = -1;
    }

    public synchronized void close() {
        closeService();
        closed = true;
    }

    // What the running service holds: a group's selected outbound (or null), its tun descriptor
    // (or -1) and the default interface the platform last reported (or "").
    public String selected(String group) { return selected.get(group); }
    public synchronized int tunFd() { return tunFd; }
    public String defaultInterface() { return defaultInterface; }

    /**
     * The first "tun" inbound, or null. Its DNS servers are the dns.servers entries whose address
     * (or server) is a plain IP, the only kind Android takes; with none the DNS mode is "disabled".
     */
    private static TunOptions readTun(JSONObject config) {
        JSONArray inbounds = config.optJSONArray("inbounds");
        for (int i = 0; inbounds != null && i < inbounds.length(); i++) {
            JSONObject inbound = inbounds.optJSONObject(i);
            if (inbound == null || !"tun".equals(inbound.optString("type"))) continue;
            TunOptions tun = new TunOptions();
            tun.mtu = inbound.optInt("mtu", 9000);
            tun.autoRoute = inbound.optBoolean("auto_route");
            for (String cidr : strings(inbound.opt("address"))) addPrefix(cidr, tun.inet4Address, tun.inet6Address);
            List<String> routes = strings(inbound.opt("route_address"));
            if (routes.isEmpty() && tun.autoRoute) routes = List.of("0.0.0.0/0", "::/0");
            for (String cidr : routes) addPrefix(cidr, tun.inet4RouteRange, tun.inet6RouteRange);
            JSONObject dns = config.optJSONObject("dns");
            JSONArray servers = dns == null ? null : dns.optJSONArray("servers");
            for (int j = 0; servers != null && j < servers.length(); j++) {
                JSONObject server = servers.optJSONObject(j);
                String ip = server == null ? "" : server.optString("address", server.optString("server"));
                if (ip.matches("\\d+(\\.\\d+){3}|[\\da-fA-F]*:[\\da-fA-F:.]*")) tun.dnsServerAddress.add(ip);
            }
            tun.dnsMode = tun.dnsServerAddress.isEmpty() ? "disabled" : "servers";
            tun.excludePackage.addAll(strings(inbound.opt("exclude_package")));
            return tun;
        }
        return null;
    }

    /** A string or an array of strings as a list; anything else is empty. */
    private static List<String> strings(Object value) {
        List<String> list = new ArrayList<>();
        if (value instanceof String) list.add((String) value);
        JSONArray array = value instanceof JSONArray ? (JSONArray) value : new JSONArray();
        for (int i = 0; i < array.length(); i++) list.add(array.optString(i));
        return list;
    }

    /** "10.0.0.1/30" or "fd00::1/126"; a bare address is one host. */
    private static void addPrefix(String cidr, List<RoutePrefix> inet4, List<RoutePrefix> inet6) {
        String[] parts = cidr.split("/", 2);
        boolean v6 = parts[0].contains(":");
        int prefix = parts.length < 2 ? (v6 ? 128 : 32) : Integer.parseInt(parts[1]);
        (v6 ? inet6 : inet4).add(new RoutePrefix(parts[0], prefix));
    }

    /** A loopback host:port, else null: the stand-in never listens beyond this machine (nor on ":port"). */
    private static InetSocketAddress loopback(String controller) {
        URI uri = URI.create("http://" + controller); // brackets keep an IPv6 host apart from the port
        if (uri.getHost() == null || uri.getPort() < 0) return null;
        try {
            InetAddress host = InetAddress.getByName(uri.getHost());
            return host.isLoopbackAddress() ? new InetSocketAddress(host, uri.getPort()) : null;
        } catch (IOException e) {
            throw new IllegalArgumentException("clash api: bad external_controller " + controller, e);
        }
    }

    private HttpServer serve(InetSocketAddress address) {
        HttpServer server;
        try {
            server = HttpServer.create(address, 0);
        } catch (IOException e) {
            throw new UncheckedIOException("clash api: listen " + address + ": " + e.getMessage(), e);
        }
        server.createContext("/", exchange -> {
            try (exchange) {
                String body = new String(exchange.getRequestBody().readAllBytes(), "UTF-8");
                // Every answer goes out with no body, errors included, whereas sing-box's Clash
                // API sends a JSON message with its errors.
                exchange.sendResponseHeaders(answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(),
                        exchange.getRequestHeaders().getFirst("Authorization"), body), -1);
            }
        });
        server.start();
        return server;
    }

    /** The status code of the Clash API's proxy selection: PUT /proxies/{group} {"name": outbound}. */
    private int answer(String method, String path, String authorization, String body) {
        if (!secret.isEmpty() && !("Bearer " + secret).equals(authorization)) return 401;
        String group = path.startsWith("/proxies/") ? path.substring(9) : "";
        if (group.isEmpty() || group.contains("/")) return 404;
        // Only PUT is served, so GET /proxies/{group} is 405 here, while sing-box's Clash API
        // answers it with the group.
        if (!"PUT".equals(method)) return 405;
        List<String> members = selectors.get(group);
        // A tag that names an outbound other than a selector is 404 here, where sing-box's Clash
        // API answers 400.
        if (members == null) return 404;
        try {
            String name = new JSONObject(body).optString("name");
            if (!members.contains(name)) return 400;
            selected.put(group, name);
            return 204;
        } catch (JSONException e) {
            return 400;
        }
    }
}
