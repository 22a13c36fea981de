// Stand-in for libbox's local DNS transport (libbox is not served by any registry): the app has none.
package io.nekohasekai.libbox;

public interface LocalDNSTransport {
}
