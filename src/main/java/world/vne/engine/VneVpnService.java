/*
 * Runs the tunnel as an Android VpnService and implements libbox's command server and command
 * client handler callbacks. onStartCommand records the latest startId and queues StartTunnelTask
 * or StopTunnelTask on a single-thread worker, so tunnel work runs in order and off the main
 * thread. Engine callbacks send data out: writeStatus broadcasts traffic stats, writeLogs appends
 * lines to the engine log file, and publishStatus saves and broadcasts each state change.
 * handleStateChange tears down the client, the server and the TUN descriptor once per running
 * session, and posts a main-thread follow-up only for the newest start id.
 */
package world.vne.engine;

import kotlin.Lazy;
import kotlin.LazyKt;
import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientHandler;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.CommandServerHandler;
import io.nekohasekai.libbox.ConnectionEvents;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.LogEntry;
import io.nekohasekai.libbox.LogIterator;
import io.nekohasekai.libbox.OutboundGroupItemIterator;
import io.nekohasekai.libbox.OutboundGroupIterator;
import io.nekohasekai.libbox.SetupOptions;
import io.nekohasekai.libbox.StatusMessage;
import io.nekohasekai.libbox.StringIterator;
import io.nekohasekai.libbox.SystemProxyStatus;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import world.vne.app.R;

import app.platform.ServiceFactory;
import app.platform.TypefaceCompatBase;

import app.tunnel.DeferredTask;
import app.tunnel.EngineLog;
import app.tunnel.StartTunnelTask;
import app.tunnel.StopOrRestartTask;
import app.tunnel.StopTunnelTask;

/**
 * VPN service that hosts the libbox engine and its command server, and
 * broadcasts the tunnel status and traffic stats to the app.
 */
public final class VneVpnService extends VpnService
    implements CommandServerHandler, CommandClientHandler {
    public static final int initialState;
    /**
     * Single thread, so start, stop, reload and revoke tasks never overlap and run in the order
     * they were submitted.
     */
    public final ExecutorService worker = Executors.newSingleThreadExecutor();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Created on first read by the ServiceFactory that the constructor binds to this service.
     */
    public final Lazy platformInterface;
    public CommandServer commandServer;
    public CommandClient commandClient;
    /**
     * Closed and nulled in handleStateChange during teardown.
     */
    public volatile ParcelFileDescriptor tunInterface;
    /**
     * Last saved (alwaysOn, lockdown) pair; it is null until the first save, so the first
     * comparison always fails and writes.
     */
    public volatile Pair lockdownState;
    /**
     * Id of the newest onStartCommand call; handleStateChange compares a task's id against it.
     */
    public volatile int startId;
    /**
     * handleStateChange tears down only while this is true and clears it first, so one session is
     * torn down at most once.
     */
    public boolean running;
    public String configContent = "";
    public String selectedProxy = "auto";
    public String clashSecret = "";
    public int clashPort;

    /**
     * Saves the state through saveState first, then sends a broadcast limited to this package;
     * sentAt uses elapsedRealtime, which keeps counting through sleep and ignores wall-clock
     * changes.
     */
    public void publishStatus(String state, String error, long since) {
        TypefaceCompatBase.Companion.saveState(this, state, error, since);
        sendBroadcast(new Intent("world.vne.engine.STATUS")
            .setPackage(getPackageName())
            .putExtra("state", state).putExtra("error", error)
            .putExtra("since", since)
            .putExtra("sentAt", SystemClock.elapsedRealtime()));
    }

    @Override
    public void updateClashMode(String mode) {
    }

    @Override
    public void setDefaultLogLevel(int level) {
        // Only logs the requested level; this method changes no logging setting.
        Log.i("VneVpnService", "libbox log level " + level + ", keeping warn and above");
    }

    /**
     * Creates the low-importance vne_tunnel channel on every call (creating an existing channel
     * again does not duplicate it), then builds an ongoing notice titled with the selected proxy
     * name.
     */
    public final Notification createNotification(String name) {
        NotificationManager notificationManager = getSystemService(NotificationManager.class);
        NotificationChannel notificationChannel = new NotificationChannel("vne_tunnel", "VNE tunnel", NotificationManager.IMPORTANCE_LOW);
        notificationManager.createNotificationChannel(notificationChannel);
        Notification.Builder builder = new Notification.Builder(this, "vne_tunnel")
            .setContentTitle("VNE: connected to " + name)
            .setSmallIcon(android.R.drawable.ic_secure)
            .setOngoing(true);
        Intrinsics.checkNotNullExpressionValue(builder, "setOngoing(...)");
        // FLAG_IMMUTABLE is mandatory for PendingIntents from API 31; FLAG_UPDATE_CURRENT makes an
        // existing one with request code 0 take the new intent's extras.
        final int intentFlags = PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT;
        // The action is added only on API 31 (S) and later, where setAuthenticationRequired
        // exists; the device must be unlocked before the action runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // The disconnect action sends STOP_BY_USER back to this service.
            PendingIntent disconnectIntent = PendingIntent.getService(this, 0, new Intent(this, VneVpnService.class).setAction("world.vne.engine.STOP_BY_USER"), intentFlags);
            Notification.Action action = new Notification.Action.Builder(null, getString(R.string.tunnel_disconnect), disconnectIntent).setAuthenticationRequired(true).build();
            Intrinsics.checkNotNullExpressionValue(action, "build(...)");
            builder.addAction(action);
        }

        Notification notification = builder.build();
        Intrinsics.checkNotNullExpressionValue(notification, "build(...)");
        return notification;
    }

    /**
     * synchronized so that two callers cannot interleave the compare and the write; isAlwaysOn and
     * isLockdownEnabled need API 29 (Q), hence the early return.
     */
    public final synchronized void saveAlwaysOnState() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
            return;
        }
        // Persists the always-on and lockdown flags only when they change.
        final boolean alwaysOn = isAlwaysOn();
        final boolean lockdown = isLockdownEnabled();
        // Example: a stored (true, false) followed by (true, false) returns early; a change to
        // (true, true) writes both flags with a synchronous commit.
        final Pair current = new Pair(alwaysOn, lockdown);
        if (current.equals(lockdownState)) {
            return;
        }

        lockdownState = current;
        getSharedPreferences("vne_engine_state", MODE_MULTI_PROCESS)
            .edit()
            .putBoolean("alwaysOn", alwaysOn)
            .putBoolean("lockdown", lockdown)
            .commit();
    }

    @Override
    public void clearLogs() {
        // Deletes the persisted engine log under the log's lock.
        EngineLog engineLog = EngineLog.INSTANCE;
        File file = EngineLog.logFile(this);
        synchronized (engineLog) {
            try {
                // A failed delete is swallowed; the failure object is created and then discarded.
                file.delete();
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
        }
    }

    @Override
    public void writeDebugMessage(String message) {
        String logEntry = message;
        if (message == null) {
            logEntry = "";
        }

        Log.d("VneVpnService", logEntry);
    }

    @Override
    public void writeGroups(OutboundGroupIterator outboundGroupIterator) {
    }

    @Override
    public void initializeClashMode(StringIterator stringIterator, String mode) {
    }

    @Override
    public SystemProxyStatus getSystemProxyStatus() {
        return new SystemProxyStatus();
    }

    @Override
    public void setSystemProxyEnabled(boolean enabled) {
    }

    @Override
    public void disconnected(String message) {
    }

    public final SetupOptions buildSetupOptions() {
        // Base path is the files dir, the working path is files/vne (created if missing) and the
        // temp path is the cache dir; each call sets a fresh command-server secret from
        // Libbox.randomHex(16).
        File sandboxPath = new File(getFilesDir(), "vne");
        sandboxPath.mkdirs();
        SetupOptions setupOptions = new SetupOptions();
        setupOptions.setBasePath(getFilesDir().getPath());
        setupOptions.setWorkingPath(sandboxPath.getPath());
        setupOptions.setTempPath(getCacheDir().getPath());
        setupOptions.setFixAndroidStack(false);
        setupOptions.setCommandServerListenPort(0);
        String hex = Libbox.randomHex(16).getValue();
        setupOptions.setCommandServerSecret(hex);
        return setupOptions;
    }

    @Override
    public void serviceReload() {
        // The reload is queued on the worker like the other lifecycle tasks, so it waits for any
        // start or stop already queued.
        Runnable task = new StopOrRestartTask(this, 1);
        worker.execute(task);
    }

    @Override
    public void triggerNativeCrash() {
    }

    @Override
    public void writeOutbounds(OutboundGroupItemIterator outboundGroupItemIterator) {
    }

    @Override
    public void writeStatus(StatusMessage statusMessage) {
        // A null message is ignored; each status tick also refreshes the always-on state, which is
        // written only when it changes.
        if (statusMessage == null) {
            return;
        }
        saveAlwaysOnState();
        // Carries the current uplink and downlink and their running totals, limited to this
        // package.
        sendBroadcast(new Intent("world.vne.engine.STATS").setPackage(getPackageName()).putExtra("up", statusMessage.getUplink()).putExtra("down", statusMessage.getDownlink()).putExtra("totalUp", statusMessage.getUplinkTotal()).putExtra("totalDown", statusMessage.getDownlinkTotal()));
    }

    @Override
    public int connectSSHAgent() {
        return -1;
    }

    @Override
    public void writeLogs(LogIterator logIterator) {
        if (logIterator != null) {
            // One timestamp for the whole batch, so every line from one call carries the same
            // time.
            final Instant time = Instant.now();
            final List entries = new ArrayList(10);
            while (logIterator.hasNext()) {
                LogEntry line = logIterator.next();
                EngineLog engineLog = EngineLog.INSTANCE;
                Intrinsics.checkNotNull(time);
                int level = line.getLevel();
                String rawMessage = line.getMessage();
                Intrinsics.checkNotNullExpressionValue(rawMessage, "getMessage(...)");
                List levelNames = EngineLog.LEVELS;
                Intrinsics.checkNotNullParameter(levelNames, "<this>");
                String message = null;
                // Levels without a name are dropped.
                String levelName = (String) (level >= 0 && level < levelNames.size() ? levelNames.get(level) : null);
                if (levelName != null) {
                    Pattern cleanupRegex = EngineLog.CLEANUP_REGEX;
                    // All CLEANUP_REGEX matches are removed before trimming.
                    String cleaned = cleanupRegex.matcher(rawMessage).replaceAll("");
                    Intrinsics.checkNotNullExpressionValue(cleaned, "replaceAll(...)");
                    // Surrounding whitespace is trimmed, and trailing newline and carriage return
                    // characters are stripped too.
                    String text = StringsKt.trimEnd(StringsKt.trimEnd(StringsKt.trim(cleaned).toString(), '\n'), '\r');
                    // Long messages are cut to 1000 characters plus an ellipsis.
                    if (text.length() > 1000) {
                        String head = text.substring(0, 1000);
                        Intrinsics.checkNotNullExpressionValue(head, "substring(...)");
                        text = head.concat("\u2026");
                    }
                    // Line format is the Instant's ISO-8601 text, the level name and the text,
                    // separated by single spaces.
                    message = time + " " + levelName + " " + text;
                }
                if (message != null) {
                    entries.add(message);
                }
            }
            Object result;
            try {
                // All kept lines are appended in one call, even when the batch is empty; a failure
                // is only logged, so a log write never breaks the engine callback.
                EngineLog.INSTANCE.appendLines(EngineLog.logFile(this), entries);
                result = Unit.INSTANCE;
            } catch (Throwable error) {
                result = ResultKt.createFailure(error);
            }
            final Throwable e = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
            if (e != null) {
                Log.w("VneVpnService", "engine log", e);
            }
        }
    }

    @Override
    public void connected() {
    }

    @Override
    public void writeConnectionEvents(ConnectionEvents connectionEvents) {
    }

    /**
     * While running, tears down in order: disconnect the client, close the server's service and
     * then the server, close the TUN descriptor, delete the vne files, then publish the state.
     * Each step catches its own failure so the later steps still run. When not running, only a
     * "disconnected" state is published.
     */
    public final void handleStateChange(int id, String state, String failureMessage) {
        if (running) {
            running = false;
            try {
                CommandClient commandClient = this.commandClient;
                if (commandClient != null) {
                    commandClient.disconnect();
                }
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
            // The fields are nulled even when closing threw, so the next session starts from null
            // references.
            commandClient = null;

            try {
                CommandServer commandServer = this.commandServer;
                if (commandServer != null) {
                    commandServer.closeService();
                }
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
            try {
                CommandServer commandServer = this.commandServer;
                if (commandServer != null) {
                    commandServer.close();
                }
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
            commandServer = null;

            try {
                ParcelFileDescriptor parcelFileDescriptor = this.tunInterface;
                if (parcelFileDescriptor != null) {
                    parcelFileDescriptor.close();
                }
            } catch (Throwable error) {
                ResultKt.createFailure(error);
            }
            tunInterface = null;
            File filesDir = this.getFilesDir();
            Intrinsics.checkNotNullExpressionValue(
                filesDir,
                "getFilesDir(...)"
            );
            TypefaceCompatBase.Companion.deleteVneFiles(filesDir);
            // since is always 0 for states published here.
            publishStatus(state, failureMessage, 0L);
        } else {
            if (state.equals("disconnected")) {
                publishStatus(state, failureMessage, 0L);
            }
        }

        // Only the task of the latest start request posts the follow-up.
        if (id != -1 && id == startId) {
            // The follow-up DeferredTask runs on the main thread with the id that triggered it.
            mainHandler.post(
                new DeferredTask(
                    this,
                    id,
                    1
                )
            );
        }
    }

    @Override
    public void onRevoke() {
        // Captured before queuing so that a later start cannot change the id this task carries.
        int idSnapshot = startId;
        // Called when the system revokes the VPN permission; the reaction runs on the worker after
        // any queued work.
        worker.execute(new DeferredTask(this, idSnapshot, 0));
    }

    @Override
    public void onDestroy() {
        // The stop task is queued before shutdown; shutdown lets queued tasks finish but rejects
        // new ones.
        worker.execute(new StopOrRestartTask(this, 0));
        worker.shutdown();
        super.onDestroy();
    }

    public VneVpnService() {
        ServiceFactory serviceLoader = new ServiceFactory(1, this);
        platformInterface = LazyKt.lazy(serviceLoader);
        configContent = "";
        selectedProxy = "auto";
        clashSecret = "";
    }

    @Override
    public void serviceStop() {
        // libbox's stop request is handled like a revoke, with the current startId captured before
        // queuing.
        int idSnapshot = startId;
        worker.execute(
            new DeferredTask(
                this,
                idSnapshot,
                2
            )
        );
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Recorded first, so tasks already queued or running can tell they have been superseded by
        // this request.
        this.startId = startId;

        String configPath = null;
        if (intent != null) {
            configPath = intent.getStringExtra("configPath");
        }

        // A user stop from the notice first notifies the app with USER_OFF, then falls to the stop
        // path below because its intent carries no configPath.
        boolean userStop = intent != null
            && "world.vne.engine.STOP_BY_USER".equals(intent.getAction());
        if (userStop) {
            sendBroadcast(
                new Intent("world.vne.engine.USER_OFF").setPackage(
                    getPackageName()
                )
            );
        }
        boolean stop = intent != null
            && "world.vne.engine.STOP".equals(intent.getAction());
        // A start needs a configPath and an action other than STOP; anything else, including a
        // null intent, queues StopTunnelTask.
        if (!stop && configPath != null) {
            String selected;
            readSelected:
            {
                if (intent != null) {
                    String extra = intent.getStringExtra("selected");
                    if (extra != null) {
                        selected = extra;
                        break readSelected;
                    }
                }

                // A missing selected defaults to "auto", a missing clashSecret to an empty string
                // and a missing clashPort to 0.
                selected = "auto";
            }

            int clashPort = intent != null
                ? intent.getIntExtra("clashPort", 0)
                : 0;

            String secret;
            readSecret:
            {
                if (intent != null) {
                    String extra = intent.getStringExtra("clashSecret");
                    if (extra != null) {
                        secret = extra;
                        break readSecret;
                    }
                }

                secret = "";
            }

            // The foreground notice (id 1) is started synchronously, before the worker builds the
            // tunnel; from API 34 a service type must be passed, here SYSTEM_EXEMPTED.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                Notification notification = this.createNotification(selected);

                startForeground(1, notification, ServiceInfo.FOREGROUND_SERVICE_TYPE_SYSTEM_EXEMPTED);
            } else {
                Notification notification = this.createNotification(selected);

                this.startForeground(1, notification);
            }

            worker.execute(
                new StartTunnelTask(
                    this,
                    selected,
                    clashPort,
                    secret,
                    startId,
                    configPath
                )
            );
            return START_NOT_STICKY;
        }

        // forget is passed to StopTunnelTask and defaults to false.
        final boolean forget = intent != null && intent.getBooleanExtra("forget", false);
        worker.execute(new StopTunnelTask(this, startId, forget));
        return START_NOT_STICKY;
    }

    static {
        initialState = 0;
    }
}
