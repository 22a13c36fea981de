// Stand-in for libbox's log iterator (libbox is not served by any registry).
package io.nekohasekai.libbox;

public interface LogIterator {
    boolean hasNext();

    LogEntry next();
}
