/*
 * Hosts the engine side of the app. configureFlutterEngine wires three platform channels to their
 * handlers, builds a StorageBridge over the updater and network channels, and registers the engine
 * plugin. onDestroy undoes this in reverse: it detaches the three channel handlers, answers any
 * waiting permission request with false, clears the shared holder in TypefaceCompatBase and stops
 * a running TunnelDownService. TunnelDownActionReceiver reads that holder, so its lifetime matches
 * this activity's. A pending permission request is answered once through permissionCallback,
 * either on the permission result or on destroy.
 */
package world.vne.app;

import android.app.Service;
import android.content.pm.PackageManager;

import app.platform.MethodHandler;
import app.platform.NetworkTracker;
import app.platform.ServiceFactory;
import app.platform.TypefaceCompatBase;
import app.storage.StorageBridge;
import app.tunnel.VneEnginePlugin;

import channels.CallResult;
import channels.PlatformChannel;

import host.HostActivity;

import kotlin.jvm.internal.Intrinsics;

import messaging.Messenger;

/**
 * On destroy, releases every channel and callback it holds, then stops TunnelDownService.
 */
public final class MainActivity extends HostActivity {
    public PlatformChannel engineChannel;
    public StorageBridge eventChannels;
    /**
     * Reply for the request with code 20047; whichever of onRequestPermissionsResult or onDestroy
     * comes first answers it and then nulls it.
     */
    public CallResult permissionCallback;
    public static final int REQUEST_CODE_PLACEHOLDER = 0;

    /**
     * The start, called by HostActivity from onCreate: the app and updater method channels, the
     * network event channel and the engine plugin.
     */
    @Override
    public void configureFlutterEngine(Messenger messenger) {
        Intrinsics.checkNotNullParameter(messenger, "messenger");
        engineChannel = new PlatformChannel(messenger, "vne/app", 4);
        engineChannel.setMethodCallHandler(new MethodHandler(this, 1));
        PlatformChannel updater = new PlatformChannel(messenger, "vne/updater", 4);
        updater.setMethodCallHandler(new MethodHandler(this, 0));
        PlatformChannel network = new PlatformChannel(messenger, "vne/network", 3);
        network.setStreamHandler(new NetworkTracker(getApplicationContext()));
        // The updater channel is kept as first and the network channel as second; onDestroy relies
        // on this order when it casts them and detaches a method handler from one and a stream
        // handler from the other.
        eventChannels = new StorageBridge(updater, network);
        // TunnelDownActionReceiver's disconnect action tells Dart "userTurnedOff" through this.
        TypefaceCompatBase.sharedHolder = new ServiceFactory(0, engineChannel);
        addPlugin(new VneEnginePlugin());
    }

    @Override
    public final void onDestroy() {
        // Each field is copied to a local, null-checked and then cleared, so teardown also works
        // when configureFlutterEngine never ran.
        PlatformChannel engineChannel = this.engineChannel;
        if (engineChannel != null) {
            engineChannel.setMethodCallHandler(null);
        }

        this.engineChannel = null;

        StorageBridge eventChannels = this.eventChannels;
        if (eventChannels != null) {
            ((PlatformChannel) eventChannels.first).setMethodCallHandler(null);
            ((PlatformChannel) eventChannels.second).setStreamHandler(null);
        }

        this.eventChannels = null;

        CallResult permissionCallback = this.permissionCallback;
        if (permissionCallback != null) {
            // A request still waiting when the activity dies is answered with false, so the caller
            // always gets a reply.
            permissionCallback.success(Boolean.FALSE);
        }

        this.permissionCallback = null;
        // With this cleared, TunnelDownActionReceiver no longer calls invoke on the old instance.
        TypefaceCompatBase.sharedHolder = null;

        final TunnelDownService service = TunnelDownService.instance;
        if (service != null) {
            // If the notice was started for a disconnect action it is removed with the service;
            // otherwise STOP_FOREGROUND_DETACH leaves it visible after the service stops.
            final int removeForeground = service.disconnectAction ? Service.STOP_FOREGROUND_REMOVE : Service.STOP_FOREGROUND_DETACH;
            service.stopForeground(removeForeground);
            service.stopSelf();
        }

        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            // Only request code 20047 is answered here; any other code is handled by the
            // superclass call alone.
            case 20047:
                if (this.permissionCallback != null) {
                    CallResult callback = this.permissionCallback;
                    // An empty result array counts as denied. Only a first result of
                    // PERMISSION_GRANTED counts as granted.
                    Integer result = grantResults.length == 0 ? null : grantResults[0];
                    callback.success(result != null && result == PackageManager.PERMISSION_GRANTED);
                }

                // Cleared even when no callback was waiting, so a second result with the same code
                // finds nothing to answer.
                this.permissionCallback = null;

        }
    }
}
