// Stand-in for libbox's connection events (libbox is not served by any registry): the app ignores them.
package io.nekohasekai.libbox;

public final class ConnectionEvents {
}
