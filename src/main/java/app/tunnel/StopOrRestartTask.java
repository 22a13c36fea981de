package app.tunnel;

import app.platform.TypefaceCompatBase;

import io.nekohasekai.libbox.CommandServer;
import io.nekohasekai.libbox.OverrideOptions;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import world.vne.engine.VneVpnService;

/**
 * Action 0 reports the tunnel as disconnected; any other action reloads the engine with the
 * service's current config.
 */
public final class StopOrRestartTask implements Runnable {
  public final int action;

  public final VneVpnService service;

  public StopOrRestartTask(VneVpnService service, int action) {
    this.action = action;
    this.service = service;
  }

  @Override
  public final void run() {
    // Every action other than 0 takes the reload branch, so any new action value also reloads.
    switch (action) {
      case 0:
        {
          // The start id passed here is always -1, unlike StopTunnelTask, which passes its own
          // start id.
          service.handleStateChange(-1, "disconnected", null);
          return;
        }
      default:
        {
          CommandServer commandServer = service.commandServer;
          // With no command server set, the reload is skipped but the files-directory call below
          // still runs.
          if (commandServer != null) {
            commandServer.startOrReloadService(service.configContent, new OverrideOptions());
          }
          File filesDir = service.getFilesDir();
          Intrinsics.checkNotNullExpressionValue(filesDir, "getFilesDir(...)");
          TypefaceCompatBase.Companion.deleteVneFiles(filesDir);
          return;
        }
    }
  }
}
