// Stand-in for libbox's string holder (libbox is not served by any registry).
package io.nekohasekai.libbox;

/** A string result: randomHex's hex, the tun's DNS mode. */
public final class StringBox {
    private final String value;

    StringBox(String value) { this.value = value; }
    public String getValue() { return value; }
}
