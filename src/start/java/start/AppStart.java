/*
 * Drives the real app under Robolectric from one-line text commands. launch builds MainActivity on
 * a device with an extra installed package and pending VPN consent, and turns every call into Dart
 * into a printed line. Each run line acts as Dart or as Android and then calls settle. settle
 * drains the app's single-thread executors, idles the main looper and calls android(), which
 * stands in for the system: it starts and destroys services, prints the tun from ShadowVpnBuilder,
 * started activities and notification changes. The services map, keyed by class name, is what
 * processes() reports as running processes.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageInstaller;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import channels.CallResult;
import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.StatusMessage;
import messaging.EventSink;
import app.tunnel.VneEnginePlugin;
import world.vne.app.MainActivity;
import world.vne.engine.VneVpnService;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start: launches MainActivity under Robolectric and plays Dart's and Android's part for a
 * script (-Dscript=FILE), printing every reply, event, call to Dart, notification, started
 * activity and service. Tests drive the app through the same commands.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    /** Android's VPN consent screen, which VpnService.prepare hands out until the user allows. */
    static final Intent CONSENT = new Intent().setClassName("com.android.vpndialogs", "com.android.vpndialogs.ConfirmDialog");
    /**
     * Grows for the whole run. run returns subList views of it, and a later print changes the list
     * structurally, so a caller must copy a view before running the next command.
     */
    public final List<String> out = new ArrayList<>();
    public Application app;
    public MainActivity activity;
    /**
     * Keyed by service class name. A controller held here counts as a running service, and the
     * :tunnel process exists exactly while VneVpnService is present.
     */
    public final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Start id of each service's latest startCommand, compared with the stopSelf id to decide
     * whether a self-stop takes effect.
     */
    final Map<ServiceController<? extends Service>, Integer> lastStartIds = new HashMap<>();
    /**
     * Notification id mapped to the text printed for it last round, so android() prints only new,
     * changed or removed notifications.
     */
    final Map<Integer, String> shown = new HashMap<>();
    /**
     * One counter shared by all services, so no two starts ever get the same id.
     */
    int startIds;
    /**
     * Tells answer what a reply other than ok or cancel answers: the install-sources permission or
     * a runtime permission request. android() sets it from the activity it saw last.
     */
    String pendingAsk = "permission";
    /**
     * Created once and reused, so network down removes the same Network object that network up
     * added.
     */
    Network network;

    @Test
    public void script() throws Exception {
        launch();
        String script = System.getProperty("script");
        // Without a script, the test only lists the channels and streams the activity registered,
        // which tells a script author what the app offers.
        if (script == null) {
            print("channels " + activity.messenger.methodHandlers.keySet() + " streams " + activity.messenger.streamHandlers.keySet());
            return;
        }
        for (String line : Files.readAllLines(Paths.get(script))) run(line);
    }

    public void launch() {
        app = RuntimeEnvironment.getApplication();
        // The device has other apps too, which a config may exclude from the tunnel.
        PackageInfo settings = new PackageInfo();
        settings.packageName = "com.android.settings";
        settings.applicationInfo = new ApplicationInfo();
        settings.applicationInfo.packageName = settings.packageName;
        shadowOf(app.getPackageManager()).installPackage(settings);
        // Until answer ok clears it, VpnService.prepare keeps returning this consent Intent, so
        // the app has to ask the user first.
        ShadowVpnService.setPrepareResult(CONSENT);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Every call from the app into Dart is printed and answered with a null success, so no app
        // code waits on a reply that never comes.
        activity.messenger.dart = (channel, method, arguments, result) -> {
            print("dart <- " + channel + " " + method + (arguments == null ? "" : " " + json(arguments)));
            if (result != null) result.success(null);
        };
        // Reports the app's own process before any service exists; settle(0) then lets startup
        // work and its output finish before the first command.
        processes();
        settle(0);
    }

    /** Runs one script line and returns what it printed. */
    public List<String> run(String line) throws Exception {
        int from = out.size();
        String[] w = line.trim().split("\\s+");
        // Blank lines and lines starting with # return an empty view; they print nothing and skip
        // settle.
        if (w[0].isEmpty() || w[0].startsWith("#")) return out.subList(from, from);
        System.out.println("> " + line.trim());
        long waitMs = 0;
        switch (w[0]) {
            case "call":
                // Splitting into at most four pieces keeps the spaces inside the JSON argument, as
                // in call CHANNEL METHOD {"a": 1}; without JSON the call gets null arguments.
                String[] parts = line.trim().split("\\s+", 4);
                call(w[1], w[2], parts.length > 3 ? map(new JSONObject(parts[3])) : null);
                break;
            case "listen":
                String channel = w[1];
                // listen returns false when no stream handler has that name, which is reported
                // instead of failing.
                if (!activity.messenger.listen(channel, new EventSink() {
                    public void success(Object event) { print("event " + channel + ": " + json(event)); }
                    public void error(String code, String message, Object details) { print("event " + channel + " error: " + code + " " + message); }
                    public void endOfStream() { print("event " + channel + " ended"); }
                })) print("no stream " + channel);
                break;
            case "cancel":
                activity.messenger.cancel(w[1]);
                break;
            case "answer":
                answer(w[1]);
                break;
            case "tap":
                // Everything after the id, spaces included, is an action title; without a title
                // the notification's content intent is sent.
                tap(Integer.parseInt(w[1]), w.length > 2 ? line.trim().split("\\s+", 3)[2] : null);
                break;
            case "broadcast":
                app.sendBroadcast(new Intent(w[1]).setPackage(app.getPackageName()));
                break;
            case "install":
                install(w[1]);
                break;
            case "engine-status":
                StatusMessage status = new StatusMessage();
                status.setUplink(Long.parseLong(w[1]));
                status.setDownlink(Long.parseLong(w[2]));
                status.setUplinkTotal(Long.parseLong(w[3]));
                status.setDownlinkTotal(Long.parseLong(w[4]));
                tunnel().writeStatus(status);
                break;
            case "engine-log":
                // The first word after the command is the log level, and the whole rest of the
                // line becomes the message.
                LogEntry entry = new LogEntry(Integer.parseInt(w[1]), line.trim().split("\\s+", 3)[2]);
                Iterator<LogEntry> entries = List.of(entry).iterator();
                tunnel().writeLogs(new LogIterator() {
                    public boolean hasNext() { return entries.hasNext(); }
                    public LogEntry next() { return entries.next(); }
                });
                break;
            case "revoke":
                // Revoking also takes back the consent, so the next tunnel start has to ask again.
                ShadowVpnService.setPrepareResult(CONSENT);
                tunnel().onRevoke();
                break;
            case "kill-tunnel":
                // The process dies with its sockets and tun; Android calls no onDestroy.
                VneVpnService dead = (VneVpnService) services.remove(VneVpnService.class.getName()).get();
                if (dead.commandServer != null) dead.commandServer.close();
                processes();
                break;
            case "network":
                network(w[1].equals("up"));
                break;
            case "wait":
                // settle spends the wait by advancing the main looper's clock, so delayed posts
                // such as the 2-second status poll run during it.
                waitMs = Long.parseLong(w[1]);
                break;
            default:
                print("unknown command " + w[0]);
        }
        // Every command, even an unknown one, is followed by settle, so the returned view holds
        // everything the command caused.
        settle(waitMs);
        return out.subList(from, out.size());
    }

    void call(String channel, String method, Object arguments) {
        // Whatever the outcome, success, error or notImplemented, the channel call yields exactly
        // one printed line.
        activity.messenger.call(channel, method, arguments, new CallResult() {
            public void success(Object result) { print("reply " + channel + " " + method + ": " + json(result)); }
            public void error(String code, String message, Object details) { print("error " + channel + " " + method + ": " + code + " " + message); }
            public void notImplemented() { print("notImplemented " + channel + " " + method); }
        });
    }

    void answer(String answer) {
        switch (answer) {
            case "ok":
            case "cancel":
                // The VPN consent screen: once allowed, VpnService.prepare returns null.
                Intent consent = shadowOf(activity).getNextStartedActivityForResult().intent;
                if (answer.equals("ok")) ShadowVpnService.setPrepareResult(null);
                // -1 is RESULT_OK and 0 is RESULT_CANCELED, delivered back to the activity as if
                // the screen had closed.
                shadowOf(activity).receiveResult(consent, answer.equals("ok") ? -1 : 0, null);
                break;
            default:
                boolean granted = answer.equals("granted");
                // For the install case, only the package manager's install permission changes, and
                // nothing is delivered to the activity.
                if (pendingAsk.equals("install")) {
                    shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(granted);
                    break;
                }
                // Granting goes through the application shadow before the callback runs, so a
                // permission check made inside the callback already sees the new state.
                String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
                if (granted) shadowOf(app).grantPermissions(permissions);
                // Android's own delivery of the answer also closes the permission dialog.
                ReflectionHelpers.setField(activity, "mHasCurrentPermissionsRequest", false);
                // 0 is PERMISSION_GRANTED and -1 is PERMISSION_DENIED; the request code is the one
                // the app used.
                activity.onRequestPermissionsResult(shadowOf(activity).getLastRequestedPermission().requestCode, permissions,
                        new int[] {granted ? 0 : -1});
        }
    }

    void tap(int id, String actionTitle) throws Exception {
        Notification notification = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(id);
        PendingIntent target = notification.contentIntent;
        if (actionTitle != null) {
            for (Notification.Action action : notification.actions) {
                // A later action with the same title replaces an earlier match; if no title
                // matches, the content intent is sent.
                if (action.title.toString().equals(actionTitle)) target = action.actionIntent;
            }
        }
        target.send();
    }

    void install(String status) throws Exception {
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        Map<Integer, PackageInstaller.Session> sessions = ReflectionHelpers.getField(shadowOf(installer), "sessions");
        int sessionId = 0;
        // The newest session is taken to be the one with the highest id; the id stays 0 when there
        // are no sessions.
        for (int id : sessions.keySet()) sessionId = Math.max(sessionId, id);
        IntentSender receiver = ReflectionHelpers.getField(Shadow.extract(sessions.get(sessionId)), "statusReceiver");
        Intent result = new Intent()
                .putExtra(PackageInstaller.EXTRA_SESSION_ID, sessionId)
                .putExtra(PackageInstaller.EXTRA_STATUS, Integer.parseInt(status))
                .putExtra(PackageInstaller.EXTRA_STATUS_MESSAGE, "status " + status);
        // A pending-user-action status also carries an EXTRA_INTENT with the confirm action, as a
        // real installer result would.
        if (Integer.parseInt(status) == PackageInstaller.STATUS_PENDING_USER_ACTION) {
            result.putExtra(Intent.EXTRA_INTENT, new Intent("android.content.pm.action.CONFIRM_INSTALL"));
        }
        // Sending through the stored IntentSender delivers the status to whatever receiver the app
        // attached to the session.
        receiver.sendIntent(app, 0, result, null, null);
    }

    /** A validated Wi-Fi network on the machine's loopback interface comes or goes. */
    void network(boolean up) {
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // ShadowNetwork.newInstance(100) gives a Network with id 100 that both directions share.
        if (network == null) network = ShadowNetwork.newInstance(100);
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_WIFI);
        for (int capability : new int[] {12, 13, 14, 15, 16}) shadowOf(capabilities).addCapability(capability);
        if (up) {
            LinkProperties link = new LinkProperties();
            link.setInterfaceName("lo");
            shadowOf(connectivity).addNetwork(network, ShadowNetworkInfo.newInstance(
                    android.net.NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, android.net.NetworkInfo.State.CONNECTED));
            shadowOf(connectivity).setNetworkCapabilities(network, capabilities);
            shadowOf(connectivity).setLinkProperties(network, link);
        } else {
            shadowOf(connectivity).removeNetwork(network);
        }
        // The shadow does not call callbacks itself, so each registered callback is told here.
        // Iterating a copy lets a callback register or unregister during the loop. On up,
        // onAvailable comes before onCapabilitiesChanged.
        for (ConnectivityManager.NetworkCallback callback : new ArrayList<>(shadowOf(connectivity).getNetworkCallbacks())) {
            if (up) {
                callback.onAvailable(network);
                callback.onCapabilitiesChanged(network, capabilities);
            } else {
                callback.onLost(network);
            }
        }
    }

    public VneVpnService tunnel() {
        return (VneVpnService) services.get(VneVpnService.class.getName()).get();
    }

    /** Lets the main looper, the app's worker threads and Android's part catch up. */
    void settle(long waitMs) {
        // The fake clock is advanced first, so delayed tasks that fall due within the wait have
        // run before the polling starts.
        if (waitMs > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(waitMs));
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 10_000;
        // Stops once 250 ms pass with no main-looper work and no new output, or after 10 s
        // whatever happens.
        while (System.currentTimeMillis() < end && System.currentTimeMillis() - quietSince < 250) {
            int printed = out.size();
            // The app's single-thread executors run in order, so an empty task marks their end.
            for (Object plugin : activity.plugins) drain(((VneEnginePlugin) plugin).executor);
            for (ServiceController<? extends Service> service : new ArrayList<>(services.values())) {
                if (service.get() instanceof VneVpnService) drain(((VneVpnService) service.get()).worker);
            }
            // Idleness is read before idling, so work found this round resets the quiet timer even
            // if it prints nothing.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            android();
            if (busy || out.size() > printed) quietSince = System.currentTimeMillis();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void drain(ExecutorService executor) {
        try {
            // Once an empty task completes, every task submitted before it has run. A shut-down
            // executor rejects the task, so instead the code waits for it to terminate.
            executor.submit(() -> { }).get(10, TimeUnit.SECONDS);
        } catch (RejectedExecutionException shutDown) {
            try {
                executor.awaitTermination(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    /** Android's part: services the app starts or stops, activities it opens, notices it posts. */
    void android() {
        // Starts are handled before stops, so a service started and stopped in the same round is
        // created once and then destroyed.
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) startService(intent);
        while ((intent = shadowOf(app).getNextStoppedService()) != null) {
            ServiceController<? extends Service> stopped = services.remove(intent.getComponent().getClassName());
            if (stopped != null) destroy(stopped);
        }
        for (ServiceController<? extends Service> controller : new ArrayList<>(services.values())) {
            // stopSelf(startId) stops a service only when startId is its latest start.
            int stopId = shadowOf(controller.get()).getStopSelfId();
            if (shadowOf(controller.get()).isStoppedBySelf() && (stopId <= 0 || stopId == lastStartIds.get(controller))) {
                services.values().remove(controller);
                destroy(controller);
            }
        }
        // Taken and cleared in one step, so each establish is printed exactly once.
        String tun = ShadowVpnBuilder.lastTun;
        if (tun != null) {
            ShadowVpnBuilder.lastTun = null;
            print(tun);
        }
        // Each started activity is printed. A MANAGE_UNKNOWN_APP_SOURCES or REQUEST_PERMISSIONS
        // action also switches pendingAsk, so the next answer goes to the right request.
        while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
            if ("android.settings.MANAGE_UNKNOWN_APP_SOURCES".equals(intent.getAction())) pendingAsk = "install";
            if (intent.getAction() != null && intent.getAction().contains("REQUEST_PERMISSIONS")) pendingAsk = "permission";
            print("activity " + describe(intent));
        }
        // This round's notifications are compared with the last round's: new or changed text is
        // printed, and ids that disappeared get a removed line.
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification posted : app.getSystemService(NotificationManager.class).getActiveNotifications()) {
            Notification n = posted.getNotification();
            List<String> actions = new ArrayList<>();
            if (n.actions != null) for (Notification.Action action : n.actions) actions.add(String.valueOf(action.title));
            String text = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT)
                    + " " + actions;
            now.put(posted.getId(), text);
            if (!text.equals(shown.get(posted.getId()))) print("notification " + posted.getId() + ": " + text);
        }
        for (int id : shown.keySet()) if (!now.containsKey(id)) print("notification " + id + " removed");
        shown.clear();
        shown.putAll(now);
    }

    void startService(Intent intent) {
        String name = intent.getComponent().getClassName();
        ServiceController<? extends Service> controller = services.get(name);
        // Only the first start builds and creates the service and adds its process; later starts
        // reuse the instance and only deliver another startCommand.
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name).asSubclass(Service.class), intent).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name, controller);
            processes();
        }
        print("service " + name.substring(name.lastIndexOf('.') + 1) + " " + (intent.getAction() != null ? intent.getAction() : "start"));
        // The start is recorded before startCommand runs, so a stopSelf issued inside
        // onStartCommand is checked against this start's id.
        lastStartIds.put(controller, ++startIds);
        controller.withIntent(intent).startCommand(0, startIds);
    }

    void destroy(ServiceController<? extends Service> controller) {
        controller.destroy();
        print("service " + controller.get().getClass().getSimpleName() + " destroyed");
        // Runs after the service has left the map, so a destroyed VneVpnService takes the :tunnel
        // process with it.
        processes();
    }

    /** The app's process, and the :tunnel one while VneVpnService runs there. */
    void processes() {
        List<ActivityManager.RunningAppProcessInfo> list = new ArrayList<>();
        // Pids 1 and 2 are fixed, and the app's main process is always listed.
        list.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName(), 1, null));
        if (services.containsKey(VneVpnService.class.getName())) {
            list.add(new ActivityManager.RunningAppProcessInfo(app.getPackageName() + ":tunnel", 2, null));
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setProcesses(list);
    }

    /**
     * Joins action, short component name and data, leaving out each part that is absent.
     */
    static String describe(Intent intent) {
        return (intent.getAction() != null ? intent.getAction() : "")
                + (intent.getComponent() != null ? " " + intent.getComponent().getShortClassName() : "")
                + (intent.getData() != null ? " " + intent.getData() : "");
    }

    public void print(String line) {
        System.out.println(line);
        out.add(line);
    }

    public static String json(Object value) {
        // wrap turns maps, lists and arrays into JSON objects; a String comes back unchanged and
        // is quoted, so "1" and 1 print differently.
        Object wrapped = JSONObject.wrap(value);
        return wrapped instanceof String ? JSONObject.quote((String) wrapped) : String.valueOf(wrapped);
    }

    /**
     * Turns parsed JSON into LinkedHashMap and ArrayList values, recursively, keeping key order,
     * so the app receives plain collections.
     */
    static Object map(Object json) throws Exception {
        if (json instanceof JSONObject) {
            Map<String, Object> map = new LinkedHashMap<>();
            for (Iterator<String> keys = ((JSONObject) json).keys(); keys.hasNext(); ) {
                String key = keys.next();
                map.put(key, map(((JSONObject) json).get(key)));
            }
            return map;
        }
        if (json instanceof JSONArray) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < ((JSONArray) json).length(); i++) list.add(map(((JSONArray) json).get(i)));
            return list;
        }
        // JSONObject.NULL becomes null; other scalars pass through as parsed.
        return json == JSONObject.NULL ? null : json;
    }
}
