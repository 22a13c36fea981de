// Stand-in for libbox's command client (libbox is not served by any registry).
package io.nekohasekai.libbox;

/**
 * It only reports that it connected. disconnect() just marks it: the handler's disconnected() is
 * for the server going away, which the stand-in never does by itself.
 */
public final class CommandClient {
    private final CommandClientHandler handler;
    private boolean connected;

    CommandClient(CommandClientHandler handler) {
        this.handler = handler;
    }

    /** A second connect() while connected does not report again. */
    public synchronized void connect() {
        if (!connected) {
            connected = true;
            handler.connected();
        }
    }

    public synchronized void disconnect() {
        connected = false;
    }
}
