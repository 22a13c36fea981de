// Stand-in for libbox's outbound group iterator (libbox is not served by any registry): the app ignores groups.
package io.nekohasekai.libbox;

public interface OutboundGroupIterator {
}
