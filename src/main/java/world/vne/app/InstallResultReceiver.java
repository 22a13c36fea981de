/*
 * Turns the status broadcast from a committed PackageInstaller session into an action, using one
 * switch on EXTRA_STATUS. A pending-user-action status launches the confirmation activity carried
 * inside the broadcast. A success is logged at info level. Any other status is logged as a warning
 * together with the installer's status message.
 */
package world.vne.app;

import compat.IntentExtras;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.os.Build;
import android.util.Log;

/**
 * Receives the result of a non-interactive update install:
 * STATUS_PENDING_USER_ACTION carries the system confirmation intent,
 * every other status is only logged.
 */
public final class InstallResultReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A missing status extra defaults to STATUS_FAILURE, so such a broadcast lands in the
        // default branch and is logged as a failure.
        int status = intent.getIntExtra(
            PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_FAILURE);
        switch (status) {
            case PackageInstaller.STATUS_PENDING_USER_ACTION: {
                // From API 33 (TIRAMISU) the confirmation intent is read through IntentExtras;
                // older releases use the untyped getParcelableExtra.
                Intent confirm = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    ? IntentExtras.getParcelableIntent(intent)
                    : intent.getParcelableExtra(Intent.EXTRA_INTENT);
                try {
                    if (confirm != null) {
                        // NEW_TASK is needed because the activity is started from a receiver's
                        // context rather than from an activity.
                        context.startActivity(
                            confirm.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    }
                } catch (Exception cannotConfirm) {
                    Log.e("VneUpdater", "cannot show install confirmation", cannotConfirm);
                }
                break;
            }
            case PackageInstaller.STATUS_SUCCESS:
                Log.i("VneUpdater", "update installed");
                break;
            default:
                Log.w("VneUpdater", "install status " + status + ": "
                    + intent.getStringExtra(PackageInstaller.EXTRA_STATUS_MESSAGE));
                break;
        }
    }
}
