// Stand-in for libbox's network interface iterator (libbox is not served by any registry).
package io.nekohasekai.libbox;

public interface NetworkInterfaceIterator {
    boolean hasNext();

    NetworkInterface next();
}
