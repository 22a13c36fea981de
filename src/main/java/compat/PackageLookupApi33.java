/*
 * Wraps the two API 33 PackageManager calls, so callers build flags with infoFlags() and pass them
 * to getPackageInfo without loading PackageInfoFlags elsewhere.
 */
package compat;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * The flags-based package lookup of API 33, kept apart so older releases never load
 * PackageInfoFlags.
 */
public final class PackageLookupApi33 {
    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName,
            PackageManager.PackageInfoFlags flags) throws PackageManager.NameNotFoundException {
        // A package that is not installed surfaces as NameNotFoundException, not as a null result.
        return packageManager.getPackageInfo(packageName, flags);
    }

    /** No flags: the lookup only has to tell whether the package is installed. */
    public static PackageManager.PackageInfoFlags infoFlags() {
        return PackageManager.PackageInfoFlags.of(0L);
    }
}
