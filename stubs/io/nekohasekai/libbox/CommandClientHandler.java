// Stand-in for libbox's command client handler (libbox is not served by any registry).
package io.nekohasekai.libbox;

public interface CommandClientHandler {
    void connected();

    void disconnected(String message);

    void clearLogs();

    void writeLogs(LogIterator logs);

    void writeStatus(StatusMessage message);

    void writeGroups(OutboundGroupIterator groups);

    void writeOutbounds(OutboundGroupItemIterator outbounds);

    void initializeClashMode(StringIterator modes, String currentMode);

    void updateClashMode(String mode);

    void setDefaultLogLevel(int level);

    void writeConnectionEvents(ConnectionEvents events);
}
