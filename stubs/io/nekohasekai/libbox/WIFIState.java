// Stand-in for libbox's Wi-Fi state (libbox is not served by any registry): the app never reports one.
package io.nekohasekai.libbox;

public final class WIFIState {
}
