// Stand-in for libbox's platform user (libbox is not served by any registry): the app never looks one up.
package io.nekohasekai.libbox;

public final class PlatformUser {
}
