// Stand-in for libbox's network interface record (libbox is not served by any registry).
package io.nekohasekai.libbox;

/** What the platform reports about one network; only the platform side fills it. */
public final class NetworkInterface {
    String name;
    int index, mtu, type, flags;
    boolean metered;
    StringIterator addresses, dnsServer, gateway;

    public void setName(String value) { name = value; }
    public void setIndex(int value) { index = value; }
    public void setMTU(int value) { mtu = value; }
    public void setType(int value) { type = value; }
    public void setFlags(int value) { flags = value; }
    public void setMetered(boolean value) { metered = value; }
    public void setAddresses(StringIterator value) { addresses = value; }
    public void setDNSServer(StringIterator value) { dnsServer = value; }
    public void setGateway(StringIterator value) { gateway = value; }
}
