// Stand-in for libbox's string iterator (libbox is not served by any registry).
package io.nekohasekai.libbox;

public interface StringIterator {
    int len();

    boolean hasNext();

    String next();
}
