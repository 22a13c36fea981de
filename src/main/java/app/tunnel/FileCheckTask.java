package app.tunnel;

import app.platform.TypefaceCompatBase;

import channels.CallResult;

import java.io.File;
import java.util.Objects;

/** Clears the engine files and posts the outcome to the main thread. */
public final class FileCheckTask implements Runnable {

    public final File filesDir;
    public final boolean configRemoved;
    public final VneEnginePlugin owner;
    public final CallResult callback;

    public FileCheckTask(File filesDir, boolean configRemoved, VneEnginePlugin owner, CallResult callback) {
        this.filesDir = filesDir;
        this.configRemoved = configRemoved;
        this.owner = owner;
        this.callback = callback;
    }

    @Override
    public final void run() {
        File filesDir = this.filesDir;
        Objects.requireNonNull(filesDir);
        // clearVneFiles always runs; success is reported only if it returned true and
        // configRemoved is set.
        boolean cleared = TypefaceCompatBase.Companion.clearVneFiles(filesDir) && configRemoved;
        owner.mainHandler.post(new RemoveResultTask(cleared, callback));
    }
}
