// Stand-in for libbox's start overrides (libbox is not served by any registry): the app passes none.
package io.nekohasekai.libbox;

public final class OverrideOptions {
}
