/*
 * Exercises the vne/app and vne/updater channels, plus the app's broadcast and network handling,
 * through AppStart's script runner. Each test compares the printed lines with literal
 * expectations. Covered are device info, the notification permission request, the tunnel-down
 * notice and its foreground service, the installer and APK install flow, the notice after an app
 * update, and availability events on two network streams. Robolectric shadows set device details,
 * package-manager data and network callbacks. notice() inspects the posted notification and its
 * channel through NotificationManager.
 */
package world.vne.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.telephony.TelephonyManager;

import app.platform.TypefaceCompatBase;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowVMRuntime;
import org.robolectric.util.ReflectionHelpers;

import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class AppChannelTest {
    static final String ASK = "activity android.content.pm.action.REQUEST_PERMISSIONS";
    static final String NOTIFY = "reply vne/app requestNotifications: ";
    final AppStart app = new AppStart();
    /**
     * Holds the APK files used by the install test.
     */
    @Rule public final TemporaryFolder tmp = new TemporaryFolder();

    @Before public void launch() {
        app.launch();
    }

    void expect(String line, String... printed) throws Exception {
        // The script line doubles as the assertion message, and the printed lines must match in
        // number and order.
        assertEquals(line, List.of(printed), app.run(line));
    }

    String show(String args) {
        return "call vne/app showTunnelDown " + args;
    }

    void notice(String channelId, String name, int importance, boolean auth) {
        NotificationManager manager = app.app.getSystemService(NotificationManager.class);
        // Notices from this channel are posted under id 2.
        Notification n = shadowOf(manager).getNotification(2);
        NotificationChannel channel = manager.getNotificationChannel(channelId);
        assertEquals(channelId, n.getChannelId());
        assertEquals(name, channel.getName());
        assertEquals(importance, channel.getImportance());
        // Only the first action is checked, the notice's single button.
        assertEquals(auth, n.actions[0].isAuthenticationRequired());
    }

    @Test public void deviceInfo() throws Exception {
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 9");
        ShadowBuild.setVersionRelease("15");
        // The ABI reported is the first supported one, followed by 64-bit or 32-bit from
        // ShadowVMRuntime.
        ShadowBuild.setSupportedAbis(new String[] {"x86_64", "x86"});
        ShadowVMRuntime.setIs64Bit(true);
        shadowOf(app.app.getSystemService(TelephonyManager.class)).setNetworkOperatorName("Carrier");
        expect("call vne/app deviceInfo",
                "reply vne/app deviceInfo: {\"device\":\"Acme Phone 9\",\"os\":\"15\",\"carrier\":\"Carrier\",\"abi\":\"x86_64 64-bit\"}");
        ShadowBuild.setModel("");
        ShadowBuild.setSupportedAbis(new String[] {"arm64-v8a"});
        ShadowVMRuntime.setIs64Bit(false);
        shadowOf(app.app.getSystemService(TelephonyManager.class)).setNetworkOperatorName(null);
        // An empty model leaves only the manufacturer, and a null carrier becomes an empty string.
        expect("call vne/app deviceInfo",
                "reply vne/app deviceInfo: {\"device\":\"Acme\",\"os\":\"15\",\"carrier\":\"\",\"abi\":\"arm64-v8a 32-bit\"}");
    }

    @Test public void notificationsGrantedOnce() throws Exception {
        expect("call vne/app requestNotifications", ASK);
        expect("answer granted", NOTIFY + "true");
        // Once granted, a new request replies true without asking again.
        expect("call vne/app requestNotifications", NOTIFY + "true");
    }

    @Test public void notificationsDenied() throws Exception {
        expect("call vne/app requestNotifications", ASK);
        expect("answer denied", NOTIFY + "false");
    }

    @Test public void secondNotificationRequestAnswersFirstFalse() throws Exception {
        expect("call vne/app requestNotifications", ASK);
        // The first is answered false by the app, the second by Android (its dialog is still up).
        expect("call vne/app requestNotifications", NOTIFY + "false", NOTIFY + "false");
    }

    @Test public void destroyAnswersPendingNotificationRequestFalse() throws Exception {
        expect("call vne/app requestNotifications", ASK);
        int from = app.out.size();
        // Destroying the activity answers the pending request false rather than leaving it open.
        app.activity.onDestroy();
        assertEquals(List.of(NOTIFY + "false"), app.out.subList(from, app.out.size()));
    }

    @Test public void tunnelDownNoticeConnects() throws Exception {
        // Statics outlive a single test, so sharedValue is cleared to start from a known value.
        TypefaceCompatBase.sharedValue = null;
        expect(show("{\"channel\": \"Alerts\", \"title\": \"Down\", \"body\": \"b\", \"action\": \"Connect\"}"),
                "reply vne/app showTunnelDown: null", "service TunnelDownService start", "notification 2: Down | b [Connect]");
        // Without launchAction, the notice goes on vne_tunnel_down, named by the given channel,
        // with high importance and an action that needs no authentication.
        notice("vne_tunnel_down", "Alerts", NotificationManager.IMPORTANCE_HIGH, false);
        TunnelDownService service = (TunnelDownService) app.services.get(TunnelDownService.class.getName()).get();
        // The service ran in the foreground with the notice itself, id 2.
        assertEquals(2, shadowOf(service).getLastForegroundNotificationId());
        expect("tap 2 Connect", "activity android.intent.action.MAIN .MainActivity");
        expect("call vne/app takeLaunchAction", "reply vne/app takeLaunchAction: \"connect\"");
        // takeLaunchAction hands out connect once; the second call gets null.
        expect("call vne/app takeLaunchAction", "reply vne/app takeLaunchAction: null");
        expect("call vne/app clearTunnelDown", "reply vne/app clearTunnelDown: null",
                "service TunnelDownService destroyed", "notification 2 removed");
    }

    @Test public void tunnelHeldNoticeDisconnects() throws Exception {
        expect(show("{\"channel\": \"Tunnel\", \"title\": \"VPN is down\", \"body\": \"Traffic is blocked\", \"action\": \"Disconnect\", \"launchAction\": \"disconnect\"}"),
                "reply vne/app showTunnelDown: null", "service TunnelDownService start", "notification 2: VPN is down | Traffic is blocked [Disconnect]");
        // launchAction disconnect moves the notice to vne_tunnel_held at low importance and makes
        // its action require authentication.
        notice("vne_tunnel_held", "Tunnel", NotificationManager.IMPORTANCE_LOW, true);
        // Tapping sends userTurnedOff to Dart, stops the VPN service and takes the notice down.
        expect("tap 2 Disconnect", "dart <- vne/app userTurnedOff", "service VneVpnService world.vne.engine.STOP",
                "service TunnelDownService destroyed", "notification 2 removed", "service VneVpnService destroyed");
    }

    @Test public void refusedForegroundGivesPlainNotice() throws Exception {
        ServiceController<TunnelDownService> created = Robolectric.buildService(TunnelDownService.class).create();
        // This service throws from startForeground, and it is put in place before the notice is
        // shown.
        shadowOf(created.get()).setThrowInStartForeground(new IllegalStateException("refused"));
        app.services.put(TunnelDownService.class.getName(), created);
        expect(show("{\"title\": \"Still down\", \"body\": \"c\", \"action\": \"Connect\"}"),
                "reply vne/app showTunnelDown: null", "service TunnelDownService start",
                "service TunnelDownService destroyed", "notification 2: Still down | c [Connect]");
        // No service remains to destroy, so clearing only removes the notification.
        expect("call vne/app clearTunnelDown", "reply vne/app clearTunnelDown: null", "notification 2 removed");
        Context refusing = new ContextWrapper(app.app) {
            @Override public ComponentName startForegroundService(Intent service) {
                throw new IllegalStateException("refused");
            }
        };
        // Swaps the activity's base context so that its application context refuses
        // startForegroundService outright.
        ReflectionHelpers.setField(app.activity, "mBase", new ContextWrapper(app.activity.getBaseContext()) {
            @Override public Context getApplicationContext() {
                return refusing;
            }
        });
        expect(show("{\"title\": \"Down\", \"body\": \"b\", \"action\": \"Connect\"}"),
                "reply vne/app showTunnelDown: null", "notification 2: Down | b [Connect]");
    }

    @Test public void installerPackage() throws Exception {
        expect("call vne/app installerPackage", "reply vne/app installerPackage: null");
        shadowOf(app.app.getPackageManager()).setInstallSourceInfo("world.vne.app", "com.android.vending", "com.android.vending");
        // With an install source set, the installing package's name comes back.
        expect("call vne/app installerPackage", "reply vne/app installerPackage: \"com.android.vending\"");
    }

    String install(File apk) {
        return "call vne/updater installApk {\"path\": \"" + apk + "\"}";
    }

    @Test public void installApk() throws Exception {
        File missing = new File(tmp.getRoot(), "none.apk");
        File apk = tmp.newFile("update.apk");
        Files.write(apk.toPath(), new byte[] {1, 2, 3});
        PackageInstaller installer = app.app.getPackageManager().getPackageInstaller();
        expect("call vne/updater canInstall", "reply vne/updater canInstall: false");
        // Without a path argument the reply is "failed:missing path".
        expect("call vne/updater installApk", "reply vne/updater installApk: \"failed:missing path\"");
        expect(install(apk), "reply vne/updater installApk: \"needs_permission\"",
                "activity android.settings.MANAGE_UNKNOWN_APP_SOURCES package:world.vne.app");
        assertEquals(0, installer.getAllSessions().size());
        app.run("answer granted");
        expect("call vne/updater canInstall", "reply vne/updater canInstall: true");
        // A missing file fails with the file-open error text and still creates no session.
        expect(install(missing), "reply vne/updater installApk: " + AppStart.json("failed:" + missing + " (No such file or directory)"));
        assertEquals(0, installer.getAllSessions().size());
        // A readable APK opens one PackageInstaller session.
        expect(install(apk), "reply vne/updater installApk: \"started\"");
        assertEquals(1, installer.getAllSessions().size());
        // "install -1" brings up the confirmation activity, while "install 1" and "install 0"
        // print nothing.
        expect("install -1", "activity android.content.pm.action.CONFIRM_INSTALL");
        expect("install 1");
        expect("install 0");
    }

    @Test public void reconnectNoticeAfterUpdate() throws Exception {
        TypefaceCompatBase.sharedValue = null;
        // With no saved state, an update broadcast prints nothing.
        expect("broadcast android.intent.action.MY_PACKAGE_REPLACED");
        TypefaceCompatBase.Companion.saveState(app.app, "connected", null, 1000L);
        // A saved connected state turns the update broadcast into a Reconnect notice.
        expect("broadcast android.intent.action.MY_PACKAGE_REPLACED", "notification 2: VPN is off after the update | "
                + "The app was updated and the VPN was turned off. Tap Reconnect to turn it back on. [Reconnect]");
        notice("vne_tunnel_down", "VPN after updates", NotificationManager.IMPORTANCE_HIGH, false);
        // After the notice, engine status reads disconnected rather than the saved connected
        // state.
        expect("call vne/engine status", "reply vne/engine status: {\"state\":\"disconnected\",\"error\":null,\"since\":null}");
        expect("call vne/app takeLaunchAction", "reply vne/app takeLaunchAction: \"connect\"");
        app.run("call vne/app clearTunnelDown");
        // After clearing, a further update broadcast prints nothing again.
        expect("broadcast android.intent.action.MY_PACKAGE_REPLACED");
    }

    @Test public void networkEvents() throws Exception {
        String c = "event dev.fluttercommunity.plus/connectivity_status: ";
        expect("listen vne/network");
        expect("network up", "event vne/network: true");
        NetworkCapabilities unvalidated = ShadowNetworkCapabilities.newInstance();
        // The network has INTERNET and NOT_VPN but not VALIDATED.
        shadowOf(unvalidated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(unvalidated).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        ConnectivityManager cm = app.app.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback cb : shadowOf(cm).getNetworkCallbacks()) cb.onCapabilitiesChanged(ShadowNetwork.newInstance(100), unvalidated);
        // The unvalidated network is reported false after "wait 0" lets the pending work run.
        expect("wait 0", "event vne/network: false");
        expect("network up", "event vne/network: true");
        expect("network down", "event vne/network: false");
        expect("cancel vne/network");
        // Listening on the connectivity stream reports none at once.
        expect("listen dev.fluttercommunity.plus/connectivity_status", c + "[\"none\"]");
        // A network coming up reports wifi twice.
        expect("network up", c + "[\"wifi\"]", c + "[\"wifi\"]");
        expect("network down");
        // Going down prints nothing at first; none arrives only after waiting 500 ms.
        expect("wait 500", c + "[\"none\"]");
    }
}
