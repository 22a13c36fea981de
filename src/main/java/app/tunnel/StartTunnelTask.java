/*
 * Runs one tunnel start for VneVpnService. The config text is read and its file deleted before
 * anything else, and the read outcome is kept as a value so that a read failure only surfaces
 * inside the start block. Starting proceeds only while the service's running flag is false. Engine
 * start errors reach handleStateChange with this task's start id, while command client errors are
 * only logged.
 */
package app.tunnel;

import android.util.Log;

import app.platform.TypefaceCompatBase;

import io.nekohasekai.libbox.CommandClient;
import io.nekohasekai.libbox.CommandClientOptions;
import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.Libbox;
import io.nekohasekai.libbox.OverrideOptions;

import java.io.File;

import kotlin.Result;
import kotlin.ResultKt;
import kotlin.Unit;
import kotlin.io.FilesKt;
import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Charsets;

import world.vne.engine.VneVpnService;

/**
 * Reads the hand-off config file, starts the libbox command server with it and then connects a
 * command client. Failures while starting are reported to the service as an error state.
 */
public final class StartTunnelTask implements Runnable {
  public final VneVpnService service;

  public final String selected;

  public final int clashPort;

  public final String clashSecret;

  public final int startId;

  public final String configPath;

  public StartTunnelTask(VneVpnService service, String selected, int clashPort, String clashSecret, int startId, String configPath) {
    this.service = service;
    this.selected = selected;
    this.clashPort = clashPort;
    this.clashSecret = clashSecret;
    this.startId = startId;
    this.configPath = configPath;
  }

  @Override
  public final void run() {
    String configPath = this.configPath;
    Object parsed;
    try {
      File file = new File(configPath);
      try {
        // The finally block deletes the hand-off file whether or not the read succeeded. A warning
        // is logged only when deletion failed and the file still exists.
        parsed = FilesKt.readText(file, Charsets.UTF_8);
      } finally {
        if (!file.delete() && file.exists()) Log.w("VneVpnService", "the hand-off file was not removed");
      }
    } catch (Throwable error) {
      // A read failure is stored as a Kotlin Result failure instead of thrown, so throwOnFailure
      // rethrows it below and it is reported as an error state.
      parsed = ResultKt.createFailure(error);
    }
    VneVpnService service = this.service;
    // When the service is already running, nothing else happens and the config text read above is
    // discarded.
    if (!service.running) {
      // The flag and the proxy and clash fields are set before publishing "connecting", so later
      // steps read them from the service.
      service.running = true;
      service.selectedProxy = selected;
      service.clashPort = clashPort;
      service.clashSecret = clashSecret;
      service.publishStatus("connecting", null, 0L);
      try {
        // Rethrows a stored read failure; otherwise parsed holds the config string.
        ResultKt.throwOnFailure(parsed);
        service.configContent = (String) parsed;
        Libbox.setup(service.buildSetupOptions());
        CommandServer server = Libbox.newCommandServer(service, (VpnPlatformInterface) service.platformInterface.getValue());
        server.start();
        service.commandServer = server;
        server.startOrReloadService(service.configContent, new OverrideOptions());
        File filesDir = service.getFilesDir();
        Intrinsics.checkNotNullExpressionValue(filesDir, "getFilesDir(...)");
        TypefaceCompatBase.Companion.deleteVneFiles(filesDir);
        Log.i("VneVpnService", "libbox started");
        service.saveAlwaysOnState();
        service.publishStatus("connected", null, System.currentTimeMillis());
        Object result;
        try {
          CommandClientOptions options = new CommandClientOptions();
          options.addCommand(1);
          options.addCommand(0);
          options.setStatusInterval(1000000000L);
          CommandClient client = Libbox.newCommandClient(service, options);
          client.connect();
          service.commandClient = client;
          // A selection of "auto" skips the clash proxy call.
          if (!Intrinsics.areEqual(service.selectedProxy, "auto")) {
            TypefaceCompatBase.Companion.selectClashProxy(service.clashPort, service.clashSecret, service.selectedProxy);
          }
          result = Unit.INSTANCE;
        } catch (Throwable setupError) {
          result = ResultKt.createFailure(setupError);
        }
        // Post-start failures are logged as warnings only; "connected" has already been published
        // and the state is not changed to error.
        Throwable failure = result instanceof Result.Failure ? ((Result.Failure) result).exception : null;
        if (failure != null) Log.w("VneVpnService", "post-start setup", failure);
      } catch (Exception exception) {
        Log.e("VneVpnService", "start tunnel", exception);
        String message = exception.getMessage();
        // Falls back to toString when the exception has no message, so the error state always
        // carries a reason.
        String reason = message == null ? exception.toString() : message;
        service.handleStateChange(startId, "error", reason);
      }
    }
  }
}
