/*
 * Runs off the main thread to read the engine log's last 500 non-empty lines through
 * EngineLog.readRecentLines, then posts them to the main handler so the callback is answered on
 * the main thread.
 */
package app.tunnel;

import channels.CallResult;

import delivery.ReplyTask;

import java.io.File;
import java.util.Collections;
import java.util.List;

/** Reads the recent engine log lines and posts them to the main thread. */
public final class ReadLogTask implements Runnable {

    public final VneEnginePlugin owner;
    public final File file;
    public final CallResult callback;

    public ReadLogTask(VneEnginePlugin owner, File file, CallResult callback) {
        this.owner = owner;
        this.file = file;
        this.callback = callback;
    }

    @Override
    public final void run() {
        List result;
        try {
            result = EngineLog.readRecentLines(EngineLog.INSTANCE, file);
        } catch (Throwable e) {
            // Any read failure yields an empty list, so the caller still gets a reply.
            result = Collections.emptyList();
        }
        owner.mainHandler.post(new ReplyTask(4, callback, result));
    }
}
