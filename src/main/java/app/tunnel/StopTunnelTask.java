/*
 * Reports the stop to handleStateChange with this task's start id first. Only then, when
 * removeFiles is set, does it clear the engine files in the app's files directory, logging a
 * warning when clearVneFiles returns false.
 */
package app.tunnel;

import android.util.Log;

import app.platform.TypefaceCompatBase;

import java.io.File;

import kotlin.jvm.internal.Intrinsics;

import world.vne.engine.VneVpnService;

/** Reports the tunnel as disconnected, then optionally removes the engine files. */
public final class StopTunnelTask implements Runnable {
  public final VneVpnService service;

  /**
   * When false, only the state change is reported and the files stay in place.
   */
  public final boolean removeFiles;

  public final int startId;

  public StopTunnelTask(VneVpnService service, int startId, boolean removeFiles) {
    this.service = service;
    this.startId = startId;
    this.removeFiles = removeFiles;
  }

  @Override
  public final void run() {
    service.handleStateChange(startId, "disconnected", null);
    if (removeFiles) {
      File filesDir = service.getFilesDir();
      Intrinsics.checkNotNullExpressionValue(filesDir, "getFilesDir(...)");
      if (!TypefaceCompatBase.Companion.clearVneFiles(filesDir)) Log.w("VneVpnService", "engine files not removed");
    }
  }
}
