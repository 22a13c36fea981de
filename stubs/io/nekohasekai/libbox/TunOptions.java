// Stand-in for libbox's tun options (libbox is not served by any registry).
package io.nekohasekai.libbox;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/** The tun inbound as CommandServer read it; each getter hands out a fresh iterator. */
public final class TunOptions {
    int mtu;
    boolean autoRoute;
    String dnsMode;
    final List<RoutePrefix> inet4Address = new ArrayList<>(), inet6Address = new ArrayList<>();
    final List<RoutePrefix> inet4RouteRange = new ArrayList<>(), inet6RouteRange = new ArrayList<>();
    final List<String> dnsServerAddress = new ArrayList<>(), excludePackage = new ArrayList<>();

    public int getMTU() { return mtu; }
    public boolean getAutoRoute() { return autoRoute; }
    public StringBox getDNSMode() { return new StringBox(dnsMode); }
    public RoutePrefixIterator getInet4Address() { return routes(inet4Address); }
    public RoutePrefixIterator getInet6Address() { return routes(inet6Address); }
    public RoutePrefixIterator getInet4RouteRange() { return routes(inet4RouteRange); }
    public RoutePrefixIterator getInet6RouteRange() { return routes(inet6RouteRange); }
    public StringIterator getDNSServerAddress() { return strings(dnsServerAddress); }
    public StringIterator getExcludePackage() { return strings(excludePackage); }

    private static RoutePrefixIterator routes(List<RoutePrefix> list) {
        Iterator<RoutePrefix> it = list.iterator();
        return new RoutePrefixIterator() {
            public boolean hasNext() { return it.hasNext(); }
            public RoutePrefix next() { return it.next(); }
        };
    }

    private static StringIterator strings(List<String> list) {
        Iterator<String> it = list.iterator();
        return new StringIterator() {
            public int len() { return list.size(); }
            public boolean hasNext() { return it.hasNext(); }
            public String next() { return it.next(); }
        };
    }
}
