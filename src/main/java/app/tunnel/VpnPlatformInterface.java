/*
 * Connects the libbox engine to Android. openTun builds the VPN interface from the engine's
 * TunOptions, excludes the requested packages, records their status in shared preferences and
 * returns the tunnel's descriptor number. getInterfaces and findConnectionOwner describe networks
 * and sockets in libbox's types. startDefaultInterfaceMonitor stores the listener and registers a
 * DefaultNetworkCallback, which reports back through notifyDefaultInterface;
 * closeDefaultInterfaceMonitor unregisters it and clears both fields. Features without an Android
 * counterpart throw IllegalStateException, and several hooks do nothing.
 */
package app.tunnel;

import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.system.OsConstants;
import android.util.Log;

import app.storage.StorageBridge;

import kotlin.collections.MapsKt;

import compat.PackageLookupApi33;

import interfaces.InterfaceIterator;

import io.nekohasekai.libbox.BridgeOptions;
import io.nekohasekai.libbox.BridgeSession;
import io.nekohasekai.libbox.ConnectionOwner;
import io.nekohasekai.libbox.InterfaceUpdateListener;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LocalDNSTransport;
import io.nekohasekai.libbox.NeighborUpdateListener;
import io.nekohasekai.libbox.NetworkInterfaceIterator;
import io.nekohasekai.libbox.Notification;
import io.nekohasekai.libbox.PlatformInterface;
import io.nekohasekai.libbox.PlatformUser;
import io.nekohasekai.libbox.RoutePrefix;
import io.nekohasekai.libbox.RoutePrefixIterator;
import io.nekohasekai.libbox.ShellSession;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.TunOptions;
import io.nekohasekai.libbox.WIFIState;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import world.vne.engine.VneVpnService;

public final class VpnPlatformInterface implements PlatformInterface {

    public final VneVpnService service;
    public final ConnectivityManager connectivity;
    /**
     * Written by the start and close monitor methods and read from network callbacks on other
     * threads, hence volatile; null while no monitor is running.
     */
    public volatile DefaultNetworkCallback defaultNetworkCallback;
    /**
     * Null before startDefaultInterfaceMonitor and after closeDefaultInterfaceMonitor; its readers
     * check for null, so a callback arriving after close reports nothing.
     */
    public volatile InterfaceUpdateListener interfaceListener;

    public VpnPlatformInterface(VneVpnService vpnService) {
        super();

        service = vpnService;
        connectivity = vpnService.getSystemService(ConnectivityManager.class);
    }

    /** Reports the interface behind {@code underNetwork} to the registered listener, if any. */
    public static final void notifyDefaultInterface(VpnPlatformInterface platform, Network underNetwork) {
        // Read once into a local so a concurrent close cannot turn it null between the check and
        // the call.
        final InterfaceUpdateListener listener = platform.interfaceListener;
        if (listener == null) {
            return;
        }
        // A network the system no longer knows has no link properties; each missing step returns
        // without reporting, leaving the previously reported default in place.
        final LinkProperties linkProperties = platform.connectivity.getLinkProperties(underNetwork);
        if (linkProperties == null) {
            return;
        }
        final String interfaceName = linkProperties.getInterfaceName();
        if (interfaceName == null) {
            return;
        }
        Integer index;
        try {
            // getByName returns null for an unknown name, so getIndex then throws; that and any
            // SocketException are caught and treated as no index.
            index = NetworkInterface.getByName(interfaceName).getIndex();
        } catch (Throwable e) {
            index = null;
        }
        if (index == null) {
            return;
        }
        listener.updateDefaultInterface(interfaceName, index, false, false);
    }

    @Override
    public final boolean usePlatformAutoDetectInterfaceControl() {
        return true;
    }

    @Override
    public final void autoDetectInterfaceControl(int socketFd) {
        // protect takes the socket out of the tunnel's routing, so the engine's own upstream
        // traffic goes over the underlying network instead of looping back into the VPN.
        service.protect(socketFd);
    }

    @Override
    public final int openTun(TunOptions tunOptions) {
        VneVpnService vpnService = this.service;
        // prepare returns a consent Intent when the user has not approved this app as the VPN; no
        // UI can be shown here, so the call fails instead.
        if (VpnService.prepare(vpnService) != null) {
            throw new IllegalStateException("android: missing vpn permission");
        }
        VpnService.Builder session = vpnService.new Builder().setSession("VNE").setMtu(tunOptions.getMTU());
        // The descriptor is non-blocking, and allowBypass lets other apps opt out of the VPN
        // through the connectivity APIs.
        final VpnService.Builder builder = session.setBlocking(false).allowBypass();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // setMetered exists from API 29; older versions keep the platform default.
            builder.setMetered(false);
        }
        // Every IPv4 and then every IPv6 address the engine assigned is added to the interface.
        RoutePrefixIterator inet4Address = tunOptions.getInet4Address();
        while (inet4Address.hasNext()) {
            RoutePrefix address = inet4Address.next();
            builder.addAddress(address.address(), address.prefix());
        }
        RoutePrefixIterator inet6Address = tunOptions.getInet6Address();
        while (inet6Address.hasNext()) {
            RoutePrefix address = inet6Address.next();
            builder.addAddress(address.address(), address.prefix());
        }
        // With autoRoute off, only the addresses are set: no DNS servers and no routes are added.
        if (tunOptions.getAutoRoute()) {
            // DNS servers are skipped when the engine's DNS mode value is the string disabled.
            if (!Objects.equals(tunOptions.getDNSMode().getValue(), "disabled")) {
                StringIterator dnsServerAddress = tunOptions.getDNSServerAddress();
                while (dnsServerAddress.hasNext()) {
                    builder.addDnsServer(dnsServerAddress.next());
                }
            }
            RoutePrefixIterator inet4RouteRange = tunOptions.getInet4RouteRange();
            while (inet4RouteRange.hasNext()) {
                RoutePrefix route = inet4RouteRange.next();
                builder.addRoute(route.address(), route.prefix());
            }
            RoutePrefixIterator inet6RouteRange = tunOptions.getInet6RouteRange();
            while (inet6RouteRange.hasNext()) {
                RoutePrefix route = inet6RouteRange.next();
                builder.addRoute(route.address(), route.prefix());
            }
        }
        final StringIterator stringIterator = tunOptions.getExcludePackage();
        List<String> packages = new ArrayList<>(10);
        while (stringIterator.hasNext()) {
            packages.add(stringIterator.next());
        }
        // Sized for the package count with a floor of 16; this only affects allocation.
        int capacity = MapsKt.mapCapacity(packages.size());
        if (capacity < 16) {
            capacity = 16;
        }
        // Package name -> "excluded" or "not_installed".
        LinkedHashMap<String, String> statuses = new LinkedHashMap<>(capacity);
        for (String packageName : packages) {
            boolean installed = false;
            try {
                // From API 33 the lookup goes through the PackageInfoFlags form via a helper; both
                // paths throw NameNotFoundException for a missing package, and any other exception
                // leaves openTun.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    PackageLookupApi33.getPackageInfo(vpnService.getPackageManager(), packageName,
                            PackageLookupApi33.infoFlags());
                } else {
                    vpnService.getPackageManager().getPackageInfo(packageName, 0);
                }
                installed = true;
            } catch (PackageManager.NameNotFoundException e) {
            }
            String status = "excluded";
            if (installed) {
                try {
                    // A NameNotFoundException here also records the package as not_installed.
                    builder.addDisallowedApplication(packageName);
                } catch (PackageManager.NameNotFoundException e) {
                    status = "not_installed";
                }
            } else {
                status = "not_installed";
            }
            statuses.put(packageName, status);
        }
        EntryFunction describeEntry = new EntryFunction(1);
        StringBuilder summary = new StringBuilder();
        int position = 0;
        for (Map.Entry<String, String> entry : statuses.entrySet()) {
            // Separators go only between entries, so no packages stores an empty string and one
            // package stores a single line with no newline.
            if (++position > 1) {
                summary.append("\n");
            }
            summary.append((CharSequence) describeEntry.invoke(entry));
        }
        // commit writes synchronously, so the summary is stored before the tunnel is established.
        vpnService.getSharedPreferences("vne_engine_state", Context.MODE_MULTI_PROCESS).edit().putString("excludedApps", summary.toString()).commit();
        // Counts only the excluded entries for the summary log line; the per-package lines that
        // follow give each status.
        int excludedCount = 0;
        if (!statuses.isEmpty()) {
            for (Map.Entry<String, String> entry : statuses.entrySet()) {
                if (Objects.equals(entry.getValue(), "excluded")) {
                    excludedCount++;
                }
            }
        }
        Log.i("VneVpnService", "ru-direct apps: " + excludedCount + " of " + statuses.size() + " excluded from the tunnel");
        for (Map.Entry<String, String> entry : statuses.entrySet()) {
            Log.i("VneVpnService", "ru-direct app " + entry.getKey() + ": " + entry.getValue());
        }
        // establish returns null when the app is not, or no longer, the prepared VPN.
        ParcelFileDescriptor descriptor = builder.establish();
        if (descriptor == null) {
            throw new IllegalStateException("android: the vpn permission was revoked");
        }
        // The service keeps the ParcelFileDescriptor, which owns the file descriptor; getFd
        // returns its number without detaching it, so the number stays valid only while that
        // object is open.
        vpnService.tunInterface = descriptor;
        return descriptor.getFd();
    }

    @Override
    public final boolean includeAllNetworks() {
        return false;
    }

    @Override
    public final boolean underNetworkExtension() {
        return false;
    }

    @Override
    public final void clearDNSCache() {
    }

    @Override
    public final void checkPlatformShell() {
        // The unsupported features throw rather than return a value, so the caller receives an
        // error naming what is missing.
        throw new IllegalStateException("android: shell is not supported");
    }

    @Override
    public final String lookupSFTPServer() {
        throw new IllegalStateException("android: sftp is not supported");
    }

    @Override
    public final void registerMyInterface(String name) {
    }

    @Override
    public final LocalDNSTransport localDNSTransport() {
        return null;
    }

    @Override
    public final NetworkInterfaceIterator getInterfaces() throws SocketException {
        // The Java interface list may be null; it is then treated as empty, so no network can
        // match and nothing is reported.
        Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
        List<NetworkInterface> interfaces = networkInterfaces != null ? Collections.list(networkInterfaces) : null;
        List<String> none = Collections.emptyList();
        Iterable<NetworkInterface> allInterfaces = interfaces == null ? Collections.<NetworkInterface>emptyList() : interfaces;
        ArrayList<io.nekohasekai.libbox.NetworkInterface> reported = new ArrayList<>();
        final ConnectivityManager connectivityManager = this.connectivity;
        // Reports one entry per Android network, not per Java interface: a network is skipped when
        // its link properties or capabilities are gone or no Java interface has its interface
        // name.
        for (Network network : connectivityManager.getAllNetworks()) {
            LinkProperties linkProperties = connectivityManager.getLinkProperties(network);
            if (linkProperties == null) {
                continue;
            }
            NetworkCapabilities networkCapabilities = connectivityManager.getNetworkCapabilities(network);
            if (networkCapabilities == null) {
                continue;
            }
            NetworkInterface networkInterface = null;
            for (NetworkInterface candidate : allInterfaces) {
                if (Objects.equals(candidate.getName(), linkProperties.getInterfaceName())) {
                    networkInterface = candidate;
                    break;
                }
            }
            if (networkInterface == null) {
                continue;
            }
            ArrayList<String> dnsServers = new ArrayList<>();
            // DNS server addresses whose text form is null are left out.
            for (InetAddress dnsServer : linkProperties.getDnsServers()) {
                String hostAddress = dnsServer.getHostAddress();
                if (hostAddress != null) {
                    dnsServers.add(hostAddress);
                }
            }
            io.nekohasekai.libbox.NetworkInterface ni = new io.nekohasekai.libbox.NetworkInterface();
            ni.setName(networkInterface.getName());
            ni.setIndex(networkInterface.getIndex());
            try {
                ni.setMTU(networkInterface.getMTU());
            } catch (Throwable e) {
                // The MTU stays unset when it cannot be read.
            }
            ArrayList<String> addresses = new ArrayList<>();
            for (InterfaceAddress interfaceAddr : networkInterface.getInterfaceAddresses()) {
                String hostAddress = interfaceAddr.getAddress().getHostAddress();
                String address;
                if (hostAddress != null) {
                    // Drop the scope suffix ("%wlan0") before appending the prefix length.
                    int scope = hostAddress.indexOf('%');
                    String plainAddress = scope == -1 ? hostAddress : hostAddress.substring(0, scope);
                    address = plainAddress + "/" + (int) interfaceAddr.getNetworkPrefixLength();
                } else {
                    address = null;
                }
                if (address != null) {
                    addresses.add(address);
                }
            }
            ni.setAddresses(new StorageBridge(addresses));
            ni.setDNSServer(new StorageBridge(dnsServers));
            // No gateway is reported; this list is always empty.
            ni.setGateway(new StorageBridge(none));
            int type;
            // Transports are checked in order Wi-Fi, cellular, Ethernet; anything else gets type 3.
            if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = 0;
            } else if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = 1;
            } else {
                type = 3;
                if (networkCapabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET)) {
                    type = 2;
                }
            }
            ni.setType(type);
            // Metered means NET_CAPABILITY_NOT_METERED is absent.
            ni.setMetered(!networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED));
            int flags;
            // Without NET_CAPABILITY_INTERNET the interface is reported with no up or running
            // flags.
            if (networkCapabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
                flags = OsConstants.IFF_UP | OsConstants.IFF_RUNNING;
            } else {
                flags = 0;
            }
            // Loopback, point-to-point and multicast bits are ORed onto the base; a Wi-Fi network
            // with internet that supports multicast gets IFF_UP, IFF_RUNNING and IFF_MULTICAST.
            if (networkInterface.isLoopback()) {
                flags |= OsConstants.IFF_LOOPBACK;
            }
            if (networkInterface.isPointToPoint()) {
                flags |= OsConstants.IFF_POINTOPOINT;
            }
            if (networkInterface.supportsMulticast()) {
                flags |= OsConstants.IFF_MULTICAST;
            }
            ni.setFlags(flags);
            reported.add(ni);
        }
        return new InterfaceIterator(reported);
    }

    @Override
    public final PlatformUser lookupUser(String name) {
        throw new IllegalStateException("android: user lookup is not supported");
    }

    @Override
    public final boolean usePlatformBridge() {
        return false;
    }

    @Override
    public final BridgeSession createBridge(BridgeOptions options) {
        throw new IllegalStateException("android: bridge is not supported");
    }

    @Override
    public final boolean usePlatformShell() {
        return false;
    }

    @Override
    public final ShellSession openShellSession(PlatformUser user, String command, StringIterator arguments, String terminal, int columns, int rows) {
        throw new IllegalStateException("android: shell is not supported");
    }

    @Override
    public final void sendNotification(Notification notification) {
    }

    @Override
    public final void cancelNotification(String identifier, int id) {
    }

    @Override
    public final String tailscaleHostname() {
        // The host name is the manufacturer and model joined by a space.
        return Build.MANUFACTURER + " " + Build.MODEL;
    }

    @Override
    public final void closeDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // The callback is read once; unregistering one that is not registered throws, and that is
        // ignored.
        final DefaultNetworkCallback callback = defaultNetworkCallback;
        if (callback != null) {
            try {
                connectivity.unregisterNetworkCallback(callback);
            } catch (Throwable throwable) {
                // Failures to unregister are ignored.
            }
        }
        // Both fields are cleared even when unregistering failed, so a late callback finds no
        // listener and reports nothing.
        defaultNetworkCallback = null;
        interfaceListener = null;
    }

    @Override
    public final ConnectionOwner findConnectionOwner(int ipProtocol, String sourceAddress, int sourcePort,
            String destinationAddress, int destinationPort) throws Exception {
        int connectionOwnerUid;
        // From API 29 the system looks up the owning UID; older versions fall back to Libbox's own
        // lookup.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            InetSocketAddress source = new InetSocketAddress(sourceAddress, sourcePort);
            InetSocketAddress destination = new InetSocketAddress(destinationAddress, destinationPort);
            connectionOwnerUid = connectivity.getConnectionOwnerUid(ipProtocol, source, destination);
        } else {
            connectionOwnerUid = Libbox.findConnectionOwner(ipProtocol, sourceAddress, sourcePort, destinationAddress,
                    destinationPort).getUserId();
        }
        // INVALID_UID means no owning UID was found.
        if (connectionOwnerUid == Process.INVALID_UID) {
            throw new IllegalStateException("android: connection owner not found");
        }
        // A UID with no packages gives an empty list and an empty user name; a UID shared by
        // several packages takes the first as the user name and lists all of them.
        String[] packagesForUid = service.getPackageManager().getPackagesForUid(connectionOwnerUid);
        List<String> packageNames = packagesForUid != null ? Arrays.asList(packagesForUid) : null;
        if (packageNames == null) {
            packageNames = Collections.emptyList();
        }
        ConnectionOwner owner = new ConnectionOwner();
        owner.setUserId(connectionOwnerUid);
        String userName = !packageNames.isEmpty() ? packageNames.get(0) : null;
        owner.setUserName(userName == null ? "" : userName);
        owner.setAndroidPackageNames(new StorageBridge(packageNames));
        return owner;
    }

    @Override
    public final String readSystemSSHHostKey() {
        throw new IllegalStateException("android: ssh is not supported");
    }

    @Override
    public final WIFIState readWIFIState() {
        return null;
    }

    @Override
    public final void startDefaultInterfaceMonitor(InterfaceUpdateListener listener) {
        // The listener is stored before registering so that the first onAvailable already has
        // somewhere to report.
        interfaceListener = listener;
        // A fresh set per monitor, so networks seen by an earlier monitor do not carry over.
        LinkedHashSet networks = new LinkedHashSet<>();
        DefaultNetworkCallback callback = new DefaultNetworkCallback(networks, this);
        defaultNetworkCallback = callback;
        // With NET_CAPABILITY_NOT_VPN, VPN networks, this tunnel included, do not match.
        NetworkRequest request = new NetworkRequest.Builder().addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN).build();
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // From API 31 only the best matching network is tracked and callbacks run on the main
            // looper; below that every matching network is reported, so the set may hold several
            // and the newest one wins.
            connectivity.registerBestMatchingNetworkCallback(request, callback, new Handler(Looper.getMainLooper()));
            return;
        }
        connectivity.registerNetworkCallback(request, callback);
    }

    @Override
    public final void startNeighborMonitor(NeighborUpdateListener listener) {
    }

    @Override
    public final void closeNeighborMonitor(NeighborUpdateListener listener) {
    }
}
