/*
 * Performs one of two main-handler jobs, chosen by kind, through the plugin's method channel,
 * reportStoppedTunnel and mainHandler.
 */
package callbacks;

import app.tunnel.VneEnginePlugin;

/**
 * Runs on the plugin's main handler. Kind 4 tells Dart that the user turned the tunnel off from
 * its notification; any other kind (6) is the status poll, which repeats every 2 seconds.
 */
public final class CallbackTask implements Runnable {
    public final int kind;
    public final VneEnginePlugin plugin;

    public CallbackTask(int kind, VneEnginePlugin plugin) {
        this.kind = kind;
        this.plugin = plugin;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            // Null as the result callback means any reply or error from Dart is dropped.
            case 4: {
                // USER_OFF: no reply is expected.
                this.plugin.methodChannel.invokeMethod("userTurnedOff", null, null);
                return;
            }
            default: {
                // A tunnel process that died without a word shows up here as an error event. The
                // poll posts itself again until onCancel or detach removes it from the handler.
                this.plugin.reportStoppedTunnel();
                // Reposting this same instance keeps one object identity for the whole cycle, so a
                // single removal of it from the handler ends the poll.
                this.plugin.mainHandler.postDelayed(this, 2000L);
                return;
            }
        }
    }
}
