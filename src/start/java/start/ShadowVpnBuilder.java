package start;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * The device's part of VpnService.Builder.establish: Robolectric has no VPN system service, so the
 * tun becomes a real descriptor on a temporary file, and the configuration the app built is kept
 * for the runner to print.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static volatile String lastTun;

    @RealObject VpnService.Builder builder;

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        lastTun = "tun " + config.session + " mtu " + config.mtu
                + " addresses " + ReflectionHelpers.getField(builder, "mAddresses")
                + " routes " + ReflectionHelpers.getField(builder, "mRoutes")
                + " dns " + config.dnsServers + " excluded " + config.disallowedApplications;
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
