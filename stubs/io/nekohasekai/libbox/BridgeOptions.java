// Stand-in for libbox's bridge options (libbox is not served by any registry): the app offers no bridge.
package io.nekohasekai.libbox;

public final class BridgeOptions {
}
