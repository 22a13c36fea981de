package app.tunnel;

import app.platform.TypefaceCompatBase;

import channels.CallResult;

import java.io.File;
import java.util.Objects;

/** Clears the engine files and posts the outcome to the main thread. */
public final class FileCheckTask implements Runnable {

    public final File file;
    public final boolean requireWritable;
    public final VneEnginePlugin owner;
    public final CallResult callback;

    public FileCheckTask(File file, boolean requireWritable, VneEnginePlugin owner, CallResult callback) {
        this.file = file;
        this.requireWritable = requireWritable;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        File file = this.file;
        Objects.requireNonNull(file);
        // clearVneFiles always runs; success is reported only if it returned true and
        // requireWritable is set.
        boolean cleared = TypefaceCompatBase.Companion.clearVneFiles(file) && requireWritable;
        owner.mainHandler.post(new RemoveResultTask(cleared, callback));
    }
}
