package app.tunnel;

import java.io.File;
import java.io.FileFilter;

import kotlin.jvm.internal.Intrinsics;

/** Accepts files whose names start with the crash report prefix. */
public final class CrashReportFilter implements FileFilter {
  @Override
  public final boolean accept(File file) {
    String name = file.getName();
    Intrinsics.checkNotNullExpressionValue(name, "getName(...)");
    // The match is case-sensitive and checks only the name, so directories with the prefix pass
    // too.
    return name.startsWith("CrashReport-");
  }
}
