// Stand-in for libbox's bridge session (libbox is not served by any registry): the app offers no bridge.
package io.nekohasekai.libbox;

public interface BridgeSession {
}
