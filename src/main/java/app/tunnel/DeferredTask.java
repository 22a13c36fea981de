package app.tunnel;

import android.app.Service;
import android.view.View;

import java.util.Arrays;
import java.util.List;

import channels.PlatformChannel;
import io.flutter.plugin.platform.PlatformPlugin;
import io.flutter.plugin.platform.SystemUiChangeListener;
import pluginapi.PluginBinding;
import world.vne.engine.VneVpnService;

/**
 * Deferred step chosen by {@code kind}: kinds 0 to 2 act on a
 * {@link VneVpnService} with a start id, any other kind reports a system UI
 * change on the platform channel.
 */
public final class DeferredTask implements Runnable {

    public DeferredTask(Object target, int value, int kind) {
        this.kind = kind;
        this.target = target;
        this.value = value;
    }

    public final Object target;
    public final int value;
    public final int kind;
    @Override public void run() {
        Object deferredTarget = target;
        int deferredStartId = value;
        // Kinds 0 and 2 do the same thing.
        switch (kind) {
            case 0: 
            ((VneVpnService) deferredTarget).handleStateChange(deferredStartId, "disconnected", null);
            break;
            case 1: 
            VneVpnService self = (VneVpnService) deferredTarget;
            // STOP_FOREGROUND_REMOVE also removes the notification. stopSelf(startId) stops the
            // service only if startId is still its latest start.
            self.stopForeground(Service.STOP_FOREGROUND_REMOVE);
            self.stopSelf(deferredStartId);
            break;
            case 2: 
            ((VneVpnService) deferredTarget).handleStateChange(deferredStartId, "disconnected", null);
            break;
            default: 
            // In this branch, value holds flags, not a start id.
            PlatformPlugin platformPlugin = ((SystemUiChangeListener) deferredTarget).plugin;
            // The fullscreen flag clear sends true; set sends false.
            if ((deferredStartId & View.SYSTEM_UI_FLAG_FULLSCREEN) == 0) {
                PluginBinding shownBinding = platformPlugin.binding;
                List shownList = Arrays.asList(Boolean.TRUE);
                ((PlatformChannel) shownBinding.primary).invokeMethod("SystemChrome.systemUIChange", shownList, null);
                break;
            }
            PluginBinding hiddenBinding = platformPlugin.binding;
            List hiddenList = Arrays.asList(Boolean.FALSE);
            ((PlatformChannel) hiddenBinding.primary).invokeMethod("SystemChrome.systemUIChange", hiddenList, null);
            break;
        }
    }
}
