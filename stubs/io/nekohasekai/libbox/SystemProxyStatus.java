// Stand-in for libbox's system proxy status (libbox is not served by any registry): the app has no system proxy.
package io.nekohasekai.libbox;

public final class SystemProxyStatus {
}
