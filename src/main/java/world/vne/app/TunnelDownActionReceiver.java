/*
 * Reacts to notification actions by comparing the intent's action string, and ignores any other
 * action. For "disconnect" it sends a STOP start command to VneVpnService, stops TunnelDownService
 * and cancels notification id 2. It then calls invoke on the holder MainActivity published in
 * TypefaceCompatBase, if one is set. For "connect" it records the request in
 * TypefaceCompatBase.sharedValue and then starts the package's launch activity.
 */
package world.vne.app;

import kotlin.Result;

import kotlin.ResultKt;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import app.platform.ServiceFactory;
import app.platform.TypefaceCompatBase;

import world.vne.engine.VneVpnService;

/**
 * Handles the notification actions: "disconnect" stops the VPN service and
 * the notice, "connect" opens the app.
 */
public final class TunnelDownActionReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(intent, "intent");

        if (Intrinsics.areEqual(intent.getAction(), "disconnect")) {
            Object outcome;
            try {
                // The start is wrapped because startService can throw, for example when background
                // starts are not allowed; the failure is only logged and the remaining cleanup
                // still runs.
                outcome = context.startService(new Intent(context, VneVpnService.class)
                    .setAction("world.vne.engine.STOP"));
            } catch (Throwable failure) {
                outcome = ResultKt.createFailure(failure);
            }
            // On success outcome holds the returned ComponentName, so only a failure result yields
            // a non-null error.
            final Throwable error = outcome instanceof Result.Failure ? ((Result.Failure) outcome).exception : null;

            if (error != null) {
                Log.w("TunnelDownAction", "stop", error);
            }

            context.stopService(new Intent(context, TunnelDownService.class));

            final NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            // Id 2 is the id TunnelDownService passes to startForeground, so this removes that
            // notice.
            notificationManager.cancel(2);

            final ServiceFactory holder = TypefaceCompatBase.sharedHolder;
            if (holder != null) {
                // invoke runs only while sharedHolder is set. MainActivity clears it in
                // onDestroy.
                holder.invoke();
                return;
            }
        } else {
            if (Intrinsics.areEqual(intent.getAction(), "connect")) {
                // sharedValue is set before launching. Without a launch intent for the package,
                // nothing is opened.
                TypefaceCompatBase.sharedValue = "connect";
                final Intent launchIntent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());

                if (launchIntent != null) {
                    context.startActivity(launchIntent);
                }
            }
        }
    }
}
