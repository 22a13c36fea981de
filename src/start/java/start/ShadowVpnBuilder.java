/*
 * Robolectric shadow of VpnService.Builder. The string-address methods go to the InetAddress
 * overloads, verifyApp asks the service's own PackageManager, and establish records the builder's
 * private configuration in lastTun. AppStart.android prints lastTun and resets it to null, so each
 * establish shows once. Only the latest configuration is kept between polls.
 */
package start;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import com.android.internal.net.VpnConfig;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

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
    /**
     * Volatile so that a write from whichever thread calls establish is seen by the runner's
     * polling thread.
     */
    public static volatile String lastTun;

    @RealObject VpnService.Builder builder;

    // Android parses these with libcore's InetAddress.parseNumericAddress, which the JVM lacks.
    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) throws IOException {
        return builder.addAddress(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) throws IOException {
        return builder.addRoute(InetAddress.getByName(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) throws IOException {
        return builder.addDnsServer(InetAddress.getByName(address));
    }

    // Android asks the package service over binder, which Robolectric does not run.
    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        // this$0 is the enclosing VpnService of the inner Builder class. An uninstalled package
        // makes getApplicationInfo throw NameNotFoundException, which propagates out of verifyApp.
        VpnService service = ReflectionHelpers.getField(builder, "this$0");
        service.getPackageManager().getApplicationInfo(packageName, 0);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        // mConfig, mAddresses and mRoutes are private builder fields read by reflection; the
        // printed line shows session, mtu, addresses, routes, DNS servers and disallowed apps.
        VpnConfig config = ReflectionHelpers.getField(builder, "mConfig");
        lastTun = "tun " + config.session + " mtu " + config.mtu
                + " addresses " + ReflectionHelpers.getField(builder, "mAddresses")
                + " routes " + ReflectionHelpers.getField(builder, "mRoutes")
                + " dns " + config.dnsServers + " excluded " + config.disallowedApplications;
        // A temporary file gives a real read-write descriptor that the JVM deletes at exit.
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
