package world.vne.app;

import I0.a_2;
import I0.c_2;
import I0.n_2;

import app.storage.k;

import notice.ProxyHandle;
import notice.TunnelNotices;

import kotlin.jvm.internal.Intrinsics;

import z0.d_2;

/**
 * On destroy, releases every channel, handle and callback it holds, then stops TunnelDownService.
 */
public final class MainActivity extends d_2 {
    public c_2 engineChannel;
    public k eventChannels;
    public ProxyHandle proxyHandle;
    public n_2 permissionCallback;
    public static final int REQUEST_CODE_PLACEHOLDER = 0;

    @Override
    public final void onDestroy() {
        // Each holder is nulled after release, so a repeated onDestroy finds nothing left to
        // release.
        c_2 engineChannel = this.engineChannel;
        if (engineChannel != null) {
            engineChannel.a.g0(null);
        }

        this.engineChannel = null;

        k eventChannels = this.eventChannels;
        if (eventChannels != null) {
            ((a_2) eventChannels.e).g0(null);
            ((a_2) eventChannels.f).h0(null);
        }

        this.eventChannels = null;

        ProxyHandle proxyHandle = this.proxyHandle;
        if (proxyHandle != null) {
            proxyHandle.release();
        }

        this.proxyHandle = null;

        n_2 permissionCallback = this.permissionCallback;
        if (permissionCallback != null) {
            // A permission request still open when the activity goes away is answered false before
            // the callback is dropped.
            permissionCallback.c(Boolean.FALSE);
        }

        this.permissionCallback = null;
        // With this cleared, TunnelDownActionReceiver no longer calls create on the old instance.
        TunnelNotices.instance = null;

        final TunnelDownService service = TunnelDownService.instance;
        if (service != null) {
            // disconnectAction chooses the stopForeground mode, the same flag the service's own
            // stop paths use.
            final int removeForeground = service.disconnectAction ? 1 : 2;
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
            case 20047:
                if (this.permissionCallback != null) {
                    n_2 callback = this.permissionCallback;
                    // An empty result array counts as denied. Only a first result of 0 counts as
                    // granted.
                    Integer result = grantResults.length == 0 ? null : grantResults[0];
                    callback.c(result != null && result == 0);
                }

                // The callback is answered at most once and then dropped.
                this.permissionCallback = null;

        }
    }
}
