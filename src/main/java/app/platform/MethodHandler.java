/*
 * Answers platform method calls in two groups chosen by the kind field given at construction: kind
 * 0 covers install permission checks and APK installs, and any other kind covers device info,
 * notification permission, the launch action, the tunnel-down alert and installer lookup. Replies
 * go through the CallResult passed with each call. The APK install runs on a background thread
 * through ApkInstallTask, which posts its status back on a main-looper Handler to a ReplyCallback
 * wrapping the same CallResult. The notification permission request keeps its CallResult in the
 * activity's permissionCallback field, to be answered when the grant result arrives.
 */
package app.platform;

import channels.CallResult;

import messaging.MethodCallHandler;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

import kotlin.Pair;
import kotlin.Result;
import kotlin.ResultKt;
import kotlin.collections.MapsKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.StringsKt;

import pluginapi.PluginBinding;

import world.vne.app.MainActivity;
import world.vne.app.TunnelDownService;

/**
 * The kind field picks the method set: 0 for canInstall and installApk, any other value for the
 * remaining names.
 */
public final class MethodHandler implements MethodCallHandler {
    public final int kind;
    public final MainActivity activity;

    public MethodHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onMethodCall(PluginBinding call, CallResult result) {
        switch (kind) {
            default: {
                MainActivity activity = this.activity;
                Intrinsics.checkNotNullParameter(call, "call");
                // The method name comes from call.primary. Arguments are read by name through
                // call.argument, and a missing argument reads as null.
                String method = (String) call.primary;
                // A null or unrecognised method name falls through to result.notImplemented().
                if (method != null) {
                    switch (method) {
                        case "deviceInfo": {
                            Object carrier;
                            try {
                                // getSystemService can return null, and any Throwable is caught as
                                // a Result.Failure. Both cases end up as an empty carrier string
                                // below.
                                TelephonyManager telephony = activity.getSystemService(TelephonyManager.class);
                                carrier = telephony != null ? telephony.getNetworkOperatorName() : null;
                            } catch (Throwable error) {
                                carrier = ResultKt.createFailure(error);
                            }
                            // trim drops the outer space when one part is empty, so an empty
                            // manufacturer and model "Pixel" give "Pixel" and not " Pixel".
                            String device = StringsKt.trim(Build.MANUFACTURER + ' ' + Build.MODEL).toString();
                            String release = Build.VERSION.RELEASE;
                            if (release == null) {
                                release = "";
                            }
                            // A Result.Failure counts as no carrier, and it is sent as an
                            // empty string like a null name.
                            String carrierName = (String) (carrier instanceof Result.Failure ? null : carrier);
                            if (carrierName == null) {
                                carrierName = "";
                            }
                            String[] supportedAbis = Build.SUPPORTED_ABIS;
                            Intrinsics.checkNotNullExpressionValue(supportedAbis, "SUPPORTED_ABIS");
                            // The first supported ABI is the device's preferred one. An empty
                            // array gives an empty ABI name.
                            String abi = supportedAbis.length != 0 ? supportedAbis[0] : null;
                            if (abi == null) {
                                abi = "";
                            }
                            // The bit width comes from the running process and not from the ABI
                            // list, so a 32-bit process on a 64-bit device reports a label like
                            // "arm64-v8a 32-bit".
                            String abiLabel = abi + " " + (android.os.Process.is64Bit() ? 64 : 32) + "-bit";
                            // Every value in the map is a non-null string, with missing parts sent
                            // as empty strings.
                            result.success(MapsKt.mapOf(new Pair[]{new Pair("device", device), new Pair("os", release), new Pair("carrier", carrierName), new Pair("abi", abiLabel)}));
                            return;
                        }
                        case "requestNotifications": {
                            // POST_NOTIFICATIONS is a runtime permission only from API 33. Below
                            // that the request is answered true at once.
                            boolean needsPermission = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;

                            if (!needsPermission) {
                                result.success(Boolean.TRUE);
                            } else {
                                String[] permissions = new String[]{"android.permission.POST_NOTIFICATIONS"};
                                boolean granted = activity.checkSelfPermission(permissions[0]) == PackageManager.PERMISSION_GRANTED;

                                if (granted) {
                                    result.success(Boolean.TRUE);
                                } else {
                                    // Only one pending request is held at a time. An earlier
                                    // caller still waiting is answered false before its result is
                                    // replaced, so it is never left unanswered.
                                    CallResult previous = activity.permissionCallback;
                                    if (previous != null) {
                                        previous.success(Boolean.FALSE);
                                    }
                                    activity.permissionCallback = result;

                                    // No reply is sent here. The answer is given later through the
                                    // result kept in permissionCallback, matched by this request
                                    // code.
                                    activity.requestPermissions(permissions, 20047);
                                }
                            }
                            return;
                        }
                        case "takeLaunchAction": {
                            // Read-and-clear: the first call returns the stored action, and later
                            // calls return null until sharedValue is set again.
                            String launchAction = TypefaceCompatBase.sharedValue;
                            TypefaceCompatBase.sharedValue = null;
                            result.success(launchAction);
                            return;
                        }
                        case "showTunnelDown": {
                            Context applicationContext = activity.getApplicationContext();

                            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");

                            // Each missing text argument becomes an empty string, so the Notice
                            // and the intent extras never carry null.
                            String channel = (String) call.argument("channel");
                            if (channel == null) {
                                channel = "";
                            }
                            String title = (String) call.argument("title");
                            if (title == null) {
                                title = "";
                            }
                            String body = (String) call.argument("body");
                            if (body == null) {
                                body = "";
                            }
                            String action = (String) call.argument("action");
                            if (action == null) {
                                action = "";
                            }
                            // launchAction defaults to "connect" and is replaced only when the
                            // caller passes a non-null value.
                            String launchAction = "connect";
                            String requestedLaunchAction = (String) call.argument("launchAction");

                            if (requestedLaunchAction != null) {
                                launchAction = requestedLaunchAction;
                            }

                            // The Notice is built before the service start so the fallback path
                            // below can show the same content.
                            Notice notice = new Notice(channel, title, body, action, launchAction);

                            Intent intent = new Intent(applicationContext, TunnelDownService.class)
                                    .putExtra("channel", channel)
                                    .putExtra("title", title)
                                    .putExtra("body", body)
                                    .putExtra("action", action)
                                    .putExtra("launchAction", launchAction);
                            Intrinsics.checkNotNullExpressionValue(intent, "putExtra(...)");
                            String tag = "TunnelDownAlert";
                            try {
                                // startForegroundService throws IllegalStateException when the
                                // system refuses a foreground start, for example from the
                                // background on newer releases. That case falls back to a plain
                                // notification, and the call still succeeds either way.
                                applicationContext.startForegroundService(intent);
                            } catch (IllegalStateException e) {
                                Log.w(tag, "waiting service refused, plain notice instead", e);
                                TypefaceCompatBase.Companion.showNotification(applicationContext, notice);
                            }
                            result.success(null);
                            return;
                        }
                        case "clearTunnelDown": {
                            Context applicationContext = activity.getApplicationContext();
                            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                            Intent intent = new Intent(applicationContext, TunnelDownService.class);
                            // Stopping the service and cancelling notification id 2 covers both
                            // the service alert and the plain fallback. Cancelling an id that is
                            // not shown does nothing.
                            applicationContext.stopService(intent);
                            applicationContext.getSystemService(NotificationManager.class).cancel(2);
                            result.success(null);
                            return;
                        }
                        case "installerPackage": {
                            Context applicationContext = activity.getApplicationContext();
                            Intrinsics.checkNotNullExpressionValue(applicationContext, "getApplicationContext(...)");
                            Object installer;
                            try {
                                PackageManager pm = applicationContext.getPackageManager();
                                // API 30 and later read the installer from getInstallSourceInfo,
                                // and older releases use getInstallerPackageName.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                                    String packageName = applicationContext.getPackageName();
                                    installer = pm.getInstallSourceInfo(packageName).getInstallingPackageName();
                                } else {
                                    String packageName = applicationContext.getPackageName();
                                    installer = pm.getInstallerPackageName(packageName);
                                }
                            } catch (Throwable error) {
                                installer = ResultKt.createFailure(error);
                            }
                            // Any exception gives a null reply, the same as when the system
                            // reports no installing package.
                            result.success((String) (!(installer instanceof Result.Failure) ? installer : null));
                            return;
                        }
                        default:
                            break;
                    }
                }
                result.notImplemented();
                return;
            }
            case 0: {
                MainActivity mainActivity = this.activity;
                Intrinsics.checkNotNullParameter(call, "call");
                String path = (String) call.argument("path");
                String method = (String) call.primary;
                // canInstall reports whether this app may request package installs, without
                // opening any settings.
                boolean isCanInstall = Intrinsics.areEqual(method, "canInstall");
                if (isCanInstall) {
                    boolean canInstall = mainActivity.getPackageManager().canRequestPackageInstalls();
                    result.success(canInstall);
                } else {
                    boolean isInstallApk = Intrinsics.areEqual(method, "installApk");
                    if (!isInstallApk) {
                        result.notImplemented();
                    } else if (path == null) {
                        result.success("failed:missing path");
                    } else {
                        ReplyCallback reply = new ReplyCallback(result);
                        Intrinsics.checkNotNullParameter(mainActivity, "activity");
                        boolean canInstall = mainActivity.getPackageManager().canRequestPackageInstalls();

                        // Without install permission the settings page for this package is opened.
                        // "needs_permission" is sent even when that page cannot be opened.
                        if (!canInstall) {
                            try {
                                Intent intent = new Intent("android.settings.MANAGE_UNKNOWN_APP_SOURCES", Uri.parse("package:" + mainActivity.getPackageName()));
                                mainActivity.startActivity(intent);
                            } catch (Exception e) {
                                String tag = "VneUpdater";
                                Log.w(tag, "cannot open install-sources settings", e);
                            }
                            reply.invoke("needs_permission");
                        } else {
                            Context applicationContext = mainActivity.getApplicationContext();
                            Looper mainLooper = Looper.getMainLooper();
                            // The Handler is bound to the main looper so the status built on the
                            // worker thread is posted back and delivered on the main thread.
                            Handler handler = new Handler(mainLooper);
                            // Kind 0 tells ApkInstallTask to install the file at path and post
                            // "started" or "failed:<reason>" to reply.
                            ApkInstallTask runnable = new ApkInstallTask(applicationContext, path, handler, reply, 0);
                            new Thread(runnable).start();
                        }
                    }
                }
                return;
            }
        }
    }
}
