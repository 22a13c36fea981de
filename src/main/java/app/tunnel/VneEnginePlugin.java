/*
 * Connects the Flutter method channel and event channel to the VPN service. Method calls either
 * answer from the shared vne_engine_state preferences, or send START and STOP intents to
 * VneVpnService while writing or deleting the config file, or hand slow work to a single-thread
 * executor whose task receives the CallResult and replies. The prepare call parks its result in
 * pendingResult until onActivityResult or an activity detach answers it. onListen registers a
 * StatusReceiver and posts pollRunnable; onCancel and onDetachedFromEngine undo both. Several
 * replies first call reportStoppedTunnel, so a vanished tunnel process shows up as an error state.
 */
package app.tunnel;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.VpnService;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import app.platform.TypefaceCompatBase;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import activityapi.ActivityAware;
import activitybinding.ActivityPluginBinding;
import callbacks.CallbackTask;
import channels.CallResult;
import channels.PlatformChannel;
import host.HostActivity;
import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.io.FilesKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;
import messaging.ActivityResultListener;
import messaging.EventSink;
import messaging.Messenger;
import messaging.MethodCallHandler;
import messaging.StreamHandler;
import pluginapi.FlutterPlugin;
import pluginapi.PluginBinding;
import world.vne.engine.VneVpnService;

/**
 * Bridges the "vne/engine" method channel and the "vne/engine/events" event
 * channel to {@link VneVpnService}.
 */
public final class VneEnginePlugin implements FlutterPlugin, ActivityAware, MethodCallHandler, StreamHandler, ActivityResultListener {

    /**
     * Taken from the engine binding in onAttachedToEngine; the preference, file and service calls
     * all need it, so they only work after attach.
     */
    public Context context;
    public PlatformChannel methodChannel;
    public PlatformChannel eventChannel;
    public ActivityPluginBinding activityBinding;
    /**
     * Reply of the prepare call waiting for the consent activity. At most one is held, and it is
     * cleared once it has been answered.
     */
    public CallResult pendingResult;

    /**
     * Main-looper handler used for USER_OFF tasks, event delivery from the receiver and the
     * delayed pollRunnable.
     */
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * A single worker thread, so the tasks handed over by forget, select and engineLog run one at
     * a time in the order they were submitted.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Kept as one instance so removeCallbacks can cancel exactly the runnable that onListen
     * posted.
     */
    public final CallbackTask pollRunnable = new CallbackTask(6, this);
    public EventSink eventSink;
    /**
     * The currently registered receiver, or null when none is registered.
     */
    public StatusReceiver statusReceiver;

    // --- FlutterPlugin ---

    @Override
    public void onAttachedToEngine(PluginBinding binding) {
        // The binding's primary object is cast to the Context used by all later calls.
        context = (Context) binding.primary;
        // State left behind by earlier versions is removed on attach.
        deleteConfigFile();
        // commit writes synchronously, so the removed keys are gone before any method call reads
        // these preferences.
        context.getSharedPreferences("vne_engine_state", Context.MODE_MULTI_PROCESS)
                .edit()
                .remove("clashPort")
                .remove("clashSecret")
                .commit();
        // Each cleanup step has its own try, so one failure is only logged and the remaining steps
        // still run.
        try {
            context.deleteSharedPreferences("aegis_engine_state");
        } catch (Throwable legacyPrefsError) {
            Log.w("LegacyState", "legacy preferences", legacyPrefsError);
        }
        try {
            FilesKt.deleteRecursively(new File(context.getFilesDir(), "aegis"));
        } catch (Throwable legacyDirError) {
            Log.w("LegacyState", "legacy directory", legacyDirError);
        }
        try {
            // getSystemService may return null, and then no channel deletion is attempted.
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            if (notificationManager != null) {
                notificationManager.deleteNotificationChannel("aegis_tunnel");
            }
        } catch (Throwable legacyChannelError) {
            Log.w("LegacyState", "legacy notification channel", legacyChannelError);
        }
        Messenger messenger = (Messenger) binding.secondary;
        methodChannel = new PlatformChannel(messenger, "vne/engine", 4);
        methodChannel.setMethodCallHandler(this);
        eventChannel = new PlatformChannel(messenger, "vne/engine/events", 3);
        eventChannel.setStreamHandler(this);
        Log.i("VneEnginePlugin", "attached");
    }

    @Override
    public void onDetachedFromEngine(PluginBinding binding) {
        methodChannel.setMethodCallHandler(null);
        eventChannel.setStreamHandler(null);
        mainHandler.removeCallbacks(pollRunnable);
        unregisterStatusReceiver();
        // shutdown lets already queued tasks finish but accepts no new ones.
        executor.shutdown();
    }

    // --- MethodChannel ---

    @Override
    public void onMethodCall(final PluginBinding call, final CallResult result) {
        String method = (String) call.primary;
        if (method != null) {
            // Dispatch goes by the method name's hash. Every case confirms the exact name with
            // equals, and a failed check breaks out to notImplemented.
            switch (method.hashCode()) {
                case -1352521892: {
                    if (!method.equals("excludedApps")) break;
                    // Refreshing the saved state first means a dead tunnel process is recorded as
                    // error, and the reply below is then null.
                    reportStoppedTunnel();
                    SharedPreferences statePrefs = context.getSharedPreferences("vne_engine_state", Context.MODE_MULTI_PROCESS);
                    long since = statePrefs.getLong("since", 0L);
                    String state = statePrefs.getString("state", null);
                    Map<String, Object> status = MapsKt.mapOf(
                            new Pair("state", state != null ? state : "disconnected"),
                            new Pair("error", statePrefs.getString("error", null)),
                            new Pair("since", since > 0L ? Long.valueOf(since) : null));
                    String excluded = context.getSharedPreferences("vne_engine_state", Context.MODE_MULTI_PROCESS).getString("excludedApps", null);
                    Map<String, String> apps;
                    if (excluded == null) {
                        apps = null;
                    } else {
                        // Each entry reads "<package> <status>".
                        Sequence entries = SequencesKt.filter(StringsKt.lineSequence(excluded), new EntryFunction(0));
                        apps = new LinkedHashMap<>();
                        Iterator iterator = entries.iterator();
                        while (iterator.hasNext()) {
                            String entry = (String) iterator.next();
                            // The key is the text before the first space and the value the text
                            // after it; with no space, both are the whole line. Example: "pkg.one
                            // ok" gives pkg.one -> ok, and "pkg.two" gives pkg.two -> pkg.two. A
                            // later duplicate package overwrites the earlier entry.
                            apps.put(StringsKt.substringBefore(entry, ' ', entry), StringsKt.substringAfter(entry, ' ', entry));
                        }
                    }
                    ArrayList<Object> list;
                    // A list is sent only while connected and only when excludedApps is stored;
                    // otherwise the reply is null.
                    if ("connected".equals(status.get("state")) && apps != null) {
                        list = new ArrayList<>(apps.size());
                        for (Map.Entry<String, String> app : apps.entrySet()) {
                            list.add(MapsKt.mapOf(new Pair("package", app.getKey()), new Pair("status", app.getValue())));
                        }
                    } else {
                        list = null;
                    }
                    result.success(list);
                    return;
                }
                case -1268784659:
                if (!method.equals("forget")) break;
                // A failed stop is only logged, so the config file is still deleted and a reply
                // still comes from FileCheckTask.
                try {
                    context.startService(
                            new Intent(context, VneVpnService.class)
                                    .setAction("world.vne.engine.STOP")
                                    .putExtra("forget", true));
                } catch (Exception stopError) {
                    Log.w("VneEnginePlugin", "forget: stop", stopError);
                }
                deleteConfigFile();
                // This is computed on the calling thread after the deletion. It is passed with the
                // files directory to the executor task, which sends the reply.
                boolean _forgotten = !configFile().exists();
                File _filesDir = context.getFilesDir();
                executor.execute(new FileCheckTask(_filesDir, _forgotten, this, result));
                return;
                case -906021636:
                if (!method.equals("select")) break;
                String _tag = (String) call.argument("tag");
                if (_tag == null) {
                    result.error("bad_args", "select requires a tag", null);
                    return;
                }
                // The tag is required and clashPort must be present and non-zero, while a missing
                // secret becomes an empty string.
                Integer _port = (Integer) call.argument("clashPort");
                String _secret = (String) call.argument("clashSecret");
                if (_secret == null) {
                    _secret = "";
                }
                if (_port == null || _port == 0) {
                    result.error("bad_args", "select requires the clash api", null);
                    return;
                }
                // The reply is sent by StartEngineTask on the executor thread, not here.
                executor.execute(new StartEngineTask(this, _port, _secret, _tag, result));
                return;
                case -892481550: {
                    if (!method.equals("status")) break;
                    // Same state map as excludedApps and lockdown use, returned as is after the
                    // dead-process check.
                    reportStoppedTunnel();
                    SharedPreferences statePrefs = context.getSharedPreferences("vne_engine_state", Context.MODE_MULTI_PROCESS);
                    long since = statePrefs.getLong("since", 0L);
                    String state = statePrefs.getString("state", null);
                    result.success(MapsKt.mapOf(
                            new Pair("state", state != null ? state : "disconnected"),
                            new Pair("error", statePrefs.getString("error", null)),
                            new Pair("since", since > 0L ? Long.valueOf(since) : null)));
                    return;
                }
                case -318370553:
                if (!method.equals("prepare")) break;
                // VpnService.prepare returns null when consent is already granted, so the reply is
                // true and no activity is needed.
                Intent intent = VpnService.prepare(context);
                if (intent == null) {
                    result.success(Boolean.TRUE);
                    return;
                }
                HostActivity activity = null;
                if (activityBinding != null) {
                    activity = (HostActivity) activityBinding.activity;
                }
                if (activity == null) {
                    result.error("no_activity", "vpn consent needs a foreground activity", null);
                    return;
                }
                // An earlier waiting prepare call is failed with cancelled, so that caller still
                // gets a reply before its result is replaced.
                CallResult superseded = pendingResult;
                if (superseded != null) {
                    superseded.error("cancelled", "superseded by another prepare call", null);
                }
                pendingResult = result;
                // onActivityResult matches this same request code, and the reply waits there.
                activity.startActivityForResult(intent, 16709);
                return;
                case 3540994:
                if (!method.equals("stop")) break;
                try {
                    context.startService(
                            new Intent(context, VneVpnService.class)
                                    .setAction("world.vne.engine.STOP"));
                    // Success only means the STOP intent was handed to the service, not that the
                    // tunnel has stopped.
                    result.success(null);
                } catch (Exception e) {
                    Log.e("VneEnginePlugin", "stop", e);
                    String _msg = e.getMessage();
                    result.error("stop_failed", _msg != null ? _msg : e.toString(), null);
                } finally {
                    // The written config is not needed once the tunnel stops.
                    deleteConfigFile();
                }
                return;
                case 109757538:
                if (!method.equals("start")) break;
                // Unlike select, a missing clashPort becomes 0 instead of an error, and selected
                // defaults to auto. Only config is required, and it is checked after all arguments
                // are read.
                String config = (String) call.argument("config");
                String selected = (String) call.argument("selected");
                if (selected == null) {
                    selected = "auto";
                }
                Integer clashPort = (Integer) call.argument("clashPort");
                int port = clashPort != null ? ((int) clashPort) : 0;
                String secret = (String) call.argument("clashSecret");
                if (secret == null) {
                    secret = "";
                }
                if (config == null) {
                    result.error("bad_args", "start requires a config", null);
                    return;
                }
                try {
                    // The saved state still claims a tunnel whose process is
                    // gone: reset it before starting again.
                    if (tunnelProcessDied()) {
                        TypefaceCompatBase.Companion.saveState(context, "disconnected", null, 0L);
                    }
                    File cfg = configFile();
                    File parent = cfg.getParentFile();
                    if (parent != null) parent.mkdirs();
                    // The config goes to the file from configFile(), and only its path travels in
                    // the intent.
                    FilesKt.writeText(cfg, config, Charsets.UTF_8);
                    // START goes through startForegroundService, while STOP uses plain
                    // startService.
                    context.startForegroundService(
                            new Intent(context, VneVpnService.class)
                                    .setAction("world.vne.engine.START")
                                    .putExtra("configPath", cfg.getPath())
                                    .putExtra("selected", selected)
                                    .putExtra("clashPort", port)
                                    .putExtra("clashSecret", secret));
                    result.success(null);
                } catch (Exception e) {
                    Log.e("VneEnginePlugin", "start", e);
                    // Roll back the file if it was written before the failure.
                    deleteConfigFile();
                    String _msg = e.getMessage();
                    result.error("start_failed", _msg != null ? _msg : e.toString(), null);
                }
                return;
                case 600633762:
                if (!method.equals("engineLog")) break;
                // The log file reference is resolved on the calling thread; ReadLogTask reads it
                // on the executor and replies.
                File _logFile = EngineLog.logFile(context);
                executor.execute(new ReadLogTask(this, _logFile, result));
                return;
                case 1909808205: {
                    if (!method.equals("lockdown")) break;
                    reportStoppedTunnel();
                    SharedPreferences statePrefs = context.getSharedPreferences("vne_engine_state", Context.MODE_MULTI_PROCESS);
                    long since = statePrefs.getLong("since", 0L);
                    String state = statePrefs.getString("state", null);
                    Map<String, Object> status = MapsKt.mapOf(
                            new Pair("state", state != null ? state : "disconnected"),
                            new Pair("error", statePrefs.getString("error", null)),
                            new Pair("since", since > 0L ? Long.valueOf(since) : null));
                    SharedPreferences flagsPrefs = context.getSharedPreferences("vne_engine_state", Context.MODE_MULTI_PROCESS);
                    Map<String, Object> flags;
                    // flags stays null when alwaysOn was never stored, and lockdown defaults to
                    // false when only alwaysOn exists.
                    if (!flagsPrefs.contains("alwaysOn")) {
                        flags = null;
                    } else {
                        flags = MapsKt.mapOf(
                                new Pair("alwaysOn", flagsPrefs.getBoolean("alwaysOn", false)),
                                new Pair("lockdown", flagsPrefs.getBoolean("lockdown", false)));
                    }
                    // The always-on flags are only reported while connected.
                    result.success("connected".equals(status.get("state")) ? flags : null);
                    return;
                }
                default:
                break;
            }
        }
        // Reached for unknown names, a null method, and hash matches whose equals check fails.
        result.notImplemented();
    }

    // --- ActivityAware: owns the vpn-consent result ---

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        activityBinding = binding;
        // Adding this listener is what routes the consent result to onActivityResult.
        binding.resultListeners.add(this);
    }

    @Override
    public void onDetachedFromActivityForConfigChanges() {
        // pendingResult is kept through a configuration change, so a consent prompt started before
        // the change can still be answered after reattach.
        if (activityBinding != null) activityBinding.resultListeners.remove(this);
        activityBinding = null;
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        if (activityBinding != null) activityBinding.resultListeners.remove(this);
        activityBinding = null;
        // A final detach fails the waiting prepare call so its caller is not left without a reply.
        CallResult superseded = pendingResult;
        if (superseded != null) {
            superseded.error("prepare_cancelled", "the activity detached before vpn consent returned", null);
        }
        pendingResult = null;
    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != 16709) {
            // Not the vpn-consent prompt -- let other activity-result
            // dispatchers on the same activity see it.
            return false;
        }
        CallResult _pending = pendingResult;
        if (_pending != null) {
            // The reply is true only for RESULT_OK, so a declined consent answers false rather
            // than an error.
            _pending.success(resultCode == Activity.RESULT_OK);
        }
        pendingResult = null;
        return true;
    }

    // --- the EventChannel side: state and traffic ---

    @Override
    public void onListen(EventSink eventsArg) {
        eventSink = eventsArg;
        // pollRunnable first runs 2 seconds after listening starts.
        mainHandler.postDelayed(pollRunnable, 2000L);
        // Any earlier receiver is removed first, so only one is registered at a time.
        unregisterStatusReceiver();
        statusReceiver = new StatusReceiver(this, eventSink);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("world.vne.engine.STATUS");
        intentFilter.addAction("world.vne.engine.STATS");
        intentFilter.addAction("world.vne.engine.USER_OFF");
        // RECEIVER_NOT_EXPORTED keeps other apps from delivering to this receiver, so only the
        // app's own STATUS, STATS and USER_OFF broadcasts arrive.
        context.registerReceiver(statusReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public void onCancel() {
        // Cancel mirrors onListen. Once the sink is null, reportStoppedTunnel sends nothing.
        mainHandler.removeCallbacks(pollRunnable);
        eventSink = null;
        unregisterStatusReceiver();
    }

    // --- config file and tunnel state ---

    public final void deleteConfigFile() {
        try {
            // A false return for a missing file is ignored, and so is any thrown error.
            configFile().delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * The path is <filesDir>/vne/config.json, the single location that start writes and that stop,
     * forget and attach delete.
     */
    public final File configFile() {
        File filesDir = context.getFilesDir();
        File dir = new File(filesDir, "vne");
        return new File(dir, "config.json");
    }

    /** Marks the state as failed and tells the listener when the tunnel process has died. */
    public final void reportStoppedTunnel() {
        if (tunnelProcessDied()) {
            // A since of 0 makes later reads report since as null. The event is sent on the
            // calling thread directly, not through mainHandler.
            TypefaceCompatBase.Companion.saveState(context, "error", "the tunnel process stopped", 0L);
            EventSink sink = eventSink;
            if (sink != null) {
                sink.success(MapsKt.mapOf(new Pair("type", "status"), new Pair("state", "error"),
                        new Pair("error", "the tunnel process stopped"), new Pair("since", null)));
            }
        }
    }

    /** True when the saved state says connected or connecting but no ":tunnel" process runs. */
    public final boolean tunnelProcessDied() {
        SharedPreferences statePrefs = context.getSharedPreferences("vne_engine_state", Context.MODE_MULTI_PROCESS);
        long since = statePrefs.getLong("since", 0L);
        String state = statePrefs.getString("state", null);
        Object current = MapsKt.mapOf(
                new Pair("state", state == null ? "disconnected" : state),
                new Pair("error", statePrefs.getString("error", null)),
                new Pair("since", since > 0L ? Long.valueOf(since) : null)).get("state");
        // Only connected or connecting can describe a tunnel that is no longer running; any other
        // state returns false at once.
        if (!"connected".equals(current) && !"connecting".equals(current)) {
            return false;
        }
        // Example: package app.x gives app.x:tunnel, which is compared exactly against each
        // running process name.
        String tunnelProcessName = context.getPackageName() + ":tunnel";
        ActivityManager activityManager = context.getSystemService(ActivityManager.class);
        List<ActivityManager.RunningAppProcessInfo> processes = null;
        if (activityManager != null) {
            processes = activityManager.getRunningAppProcesses();
        }
        // With no process list the answer is false, so an unknown process state never causes a
        // reset or an error report.
        if (processes == null) {
            return false;
        }
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            if (tunnelProcessName.equals(process.processName)) {
                return false;
            }
        }
        return true;
    }

    public final void unregisterStatusReceiver() {
        StatusReceiver receiver = statusReceiver;
        if (receiver != null) {
            try {
                // Unregistering a receiver that is not registered throws; that is swallowed, and
                // the field is cleared either way.
                context.unregisterReceiver(receiver);
            } catch (Throwable ignored) {
            }
        }
        statusReceiver = null;
    }
}
