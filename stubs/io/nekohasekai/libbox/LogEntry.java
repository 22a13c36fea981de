// Stand-in for libbox's log entry (libbox is not served by any registry).
package io.nekohasekai.libbox;

/** One engine log line: a level index and its text, built by whoever plays the engine (the start runner). */
public final class LogEntry {
    private final int level;
    private final String message;

    public LogEntry(int level, String message) { this.level = level; this.message = message; }
    public int getLevel() { return level; }
    public String getMessage() { return message; }
}
