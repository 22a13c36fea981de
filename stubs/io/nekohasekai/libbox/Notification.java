// Stand-in for libbox's engine notification (libbox is not served by any registry): the app shows none.
package io.nekohasekai.libbox;

public final class Notification {
}
