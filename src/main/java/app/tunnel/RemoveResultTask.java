/*
 * Runs on the main thread after FileCheckTask and answers the call: success with a null value, or
 * the error code forget_failed when clearing failed or no config was removed.
 */
package app.tunnel;

import channels.CallResult;

/** Reports whether the engine files were removed. */
public final class RemoveResultTask implements Runnable {

    public final boolean success;
    public final CallResult callback;

    public RemoveResultTask(boolean success, CallResult callback) {
        this.success = success;
        this.callback = callback;
    }

    @Override
    public final void run() {
        CallResult callback = this.callback;
        if (success) {
            callback.success(null);
            return;
        }
        callback.error("forget_failed", "engine files not removed", null);
    }
}
