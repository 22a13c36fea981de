// Stand-in for libbox's route prefix (libbox is not served by any registry).
package io.nekohasekai.libbox;

/** An address and its prefix length, e.g. 172.19.0.1 and 30. */
public final class RoutePrefix {
    private final String address;
    private final int prefix;

    RoutePrefix(String address, int prefix) { this.address = address; this.prefix = prefix; }
    public String address() { return address; }
    public int prefix() { return prefix; }
}
