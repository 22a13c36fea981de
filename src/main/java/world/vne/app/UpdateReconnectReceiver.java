/*
 * Runs after an app update: it ignores any action other than ACTION_MY_PACKAGE_REPLACED, then
 * calls resetIfConnected on TypefaceCompatBase.Companion. When that returns true, it records
 * "connect" in sharedValue and posts a notice whose four strings come from resources and whose
 * launch action is "connect".
 */
package world.vne.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

import app.platform.Notice;
import app.platform.TypefaceCompatBase;

/**
 * After the app package was replaced, shows the reconnect notice when the
 * saved tunnel state asks for it.
 */
public final class UpdateReconnectReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        if (!Intrinsics.areEqual(intent.getAction(), Intent.ACTION_MY_PACKAGE_REPLACED)) {
            return;
        }
        if (TypefaceCompatBase.Companion.resetIfConnected(context)) {
            // Set before the notice is posted, the same value TunnelDownActionReceiver stores
            // before it opens the app.
            TypefaceCompatBase.sharedValue = "connect";
            final String channel = context.getString(R.string.reconnect_channel);
            Intrinsics.checkNotNullExpressionValue(channel, "getString(...)");
            final String title = context.getString(R.string.reconnect_title);
            Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
            final String body = context.getString(R.string.reconnect_body);
            Intrinsics.checkNotNullExpressionValue(body, "getString(...)");
            final String action = context.getString(R.string.reconnect_action);
            Intrinsics.checkNotNullExpressionValue(action, "getString(...)");

            TypefaceCompatBase.Companion.showNotification(
                context,
                new Notice(channel, title, body, action, "connect")
            );
        }
    }
}
