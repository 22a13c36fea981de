// Stand-in for libbox's outbound item iterator (libbox is not served by any registry): the app ignores outbounds.
package io.nekohasekai.libbox;

public interface OutboundGroupItemIterator {
}
