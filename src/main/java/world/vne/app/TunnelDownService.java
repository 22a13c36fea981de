/*
 * Runs a short-lived foreground service whose notice comes from the string extras "channel",
 * "title", "body", "action" and "launchAction". onStartCommand builds a Notice, records whether
 * its launch action is "disconnect" and starts the foreground state with notification id 2.
 * onTimeout, onTaskRemoved and MainActivity.onDestroy use that flag to either remove the notice or
 * leave it detached. The static instance is set in onCreate and cleared in onDestroy, so
 * MainActivity can reach the running service.
 */
package world.vne.app;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import android.content.pm.ServiceInfo;

import app.platform.Notice;
import app.platform.TypefaceCompatBase;

/**
 * Foreground service that shows the notice built from the intent extras;
 * falls back to a plain notification when the foreground start is refused.
 */
public final class TunnelDownService extends Service {
    /**
     * Decides whether stopping the foreground state removes the notice (true) or leaves it visible
     * (false).
     */
    public boolean disconnectAction;
    /**
     * volatile because it is written in lifecycle callbacks here and read from MainActivity.
     */
    public static volatile TunnelDownService instance;

    @Override public IBinder onBind(Intent intent) {
        return null;
    }

    @Override public void onCreate() {
        super.onCreate();
        instance = this;
    }

    @Override public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent or a missing launchAction extra falls back to "connect".
        String action = intent != null
            ? intent.getStringExtra("launchAction")
            : null;
        if (action == null) {
            action = "connect";
        }
        final Notice notice = new Notice(
            getOrEmpty(intent, "channel"),
            getOrEmpty(intent, "title"),
            getOrEmpty(intent, "body"),
            getOrEmpty(intent, "action"),
            action
        );

        // Example: launchAction "disconnect" sets the flag; a missing extra becomes "connect" and
        // clears it.
        disconnectAction = action.equals("disconnect");
        final Notification notification = TypefaceCompatBase.Companion.buildNotification(this, notice);

        // API 34 and later start the foreground state as a short service. Both use id 2, which
        // TunnelDownActionReceiver cancels.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                startForeground(2, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SHORT_SERVICE);
            } else {
                startForeground(2, notification);
            }
        } catch (IllegalStateException refused) {
            Log.w(
                "TunnelDownService",
                "foreground refused, plain notice instead",
                refused
            );
            TypefaceCompatBase.Companion.showNotification(this, notice);
            stopSelf(startId);
        }
        // START_NOT_STICKY: the system does not recreate the service after killing it.
        return START_NOT_STICKY;
    }

    /**
     * Called when the short-service time limit runs out; the service must stop itself here,
     * keeping or removing the notice as in the other stop paths.
     */
    @Override public void onTimeout(int startId, int fgsType) {
        stopForeground(disconnectAction ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    @Override public void onTaskRemoved(Intent rootIntent) {
        stopForeground(disconnectAction ? STOP_FOREGROUND_REMOVE : STOP_FOREGROUND_DETACH);
        stopSelf();
    }

    @Override public void onDestroy() {
        instance = null;
        super.onDestroy();
    }

    /**
     * Both a null intent and a missing extra become an empty string, so Notice never receives
     * null.
     */
    private static String getOrEmpty(Intent intent, String key) {
        final String value = intent != null ? intent.getStringExtra(key) : null;
        return value != null ? value : "";
    }
}
