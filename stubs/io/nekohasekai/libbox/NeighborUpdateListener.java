// Stand-in for libbox's neighbor listener (libbox is not served by any registry): the app never reports neighbors.
package io.nekohasekai.libbox;

public interface NeighborUpdateListener {
}
