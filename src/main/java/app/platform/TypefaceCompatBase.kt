/*
 * Provides an abstract typeface factory whose subclasses build fonts, and a companion of shared
 * helpers for the tunnel app. The font path runs from createTypefaceFromTempFile to
 * createTempFontFile, then copyResourceToFile and copyStreamToFile, then Typeface.createFromFile,
 * and the temporary file is deleted afterwards. The engine state lives in the multi-process
 * preferences file "vne_engine_state": saveState writes it and resetIfConnected reads it. The
 * migration helpers copy entries to "_BACKUP" keys and track progress in a status key in
 * sources.first. cleanUpOriginals then removes originals, except those guarded by "_MIGRATED"
 * markers, and deleteMigrationBackup removes the copies.
 */
package app.platform

import app.compat.MigrationOptions
import app.fonts.FontRequest
import app.provider.FontInfo
import app.storage.StorageBridge
import app.tunnel.CrashReportFilter
import world.vne.app.InstallResultReceiver
import world.vne.app.TunnelDownActionReceiver
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageInstaller
import android.content.res.Resources
import android.graphics.Typeface
import android.net.NetworkCapabilities
import android.os.Build
import android.os.Process
import android.os.StrictMode
import android.util.Log
import org.json.JSONObject
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.abs

/**
 * Subclasses supply font creation for a platform level and implement the setConnected and setHeld
 * hooks; the companion helpers need no instance.
 */
abstract class TypefaceCompatBase {
    constructor() {
        ConcurrentHashMap<Any, Any>()
    }

    constructor(@Suppress("UNUSED_PARAMETER") value: Int)

    abstract fun createFromFontInfos(context: Context, fonts: Array<FontInfo>, style: Int): Typeface?

    abstract fun createFromFontRequest(
        context: Context,
        request: FontRequest,
        resources: Resources,
        id: Int,
    ): Typeface?

    open fun createFromFontInfoWithFallback(context: Context, fonts: List<FontInfo>, style: Int): Typeface? {
        // The base version always throws, so only subclasses that override it may be reached
        // through this call.
        throw IllegalStateException("createFromFontInfoWithFallback must only be called on API 29+")
    }

    /**
     * Copies raw resource id into a fresh cache file and loads a typeface from it. It returns null
     * when no temp file can be created, when the copy reports failure, or when
     * Typeface.createFromFile throws a RuntimeException.
     */
    open fun createTypefaceFromTempFile(
        context: Context,
        resources: Resources,
        id: Int,
        file: String,
        style: Int,
    ): Typeface? {
        val tempFile: File = createTempFontFile(context) ?: return null
        try {
            if (!copyResourceToFile(tempFile, resources, id)) {
                return null
            }
            return Typeface.createFromFile(tempFile.path)
        } catch (e: RuntimeException) {
            return null
        } finally {
            // Runs on every path once the file exists, including after a successful load, so no
            // temp font file is left in the cache directory.
            tempFile.delete()
        }
    }

    /**
     * Returns the best matching font given a style.
     * @param fonts a list of available fonts in this family.
     * @param style The requested style to match against.
     */
    open fun findBestFont(fonts: Array<FontInfo>, style: Int): FontInfo? {
        // Scores each font as twice the weight distance plus one for an italic mismatch, and keeps
        // the lowest. For style 3 (bold italic), a 700 upright font scores 1 and a 600 italic font
        // scores 200, so the upright one wins. Ties keep the earlier font, and an empty array
        // gives null.
        return fonts.minByOrNull { font ->
            val targetWeight = if ((style and BOLD) == 0) 400 else 700
            val italic = (style and ITALIC) != 0
            abs(font.weight - targetWeight) * 2 + (if (font.italic == italic) 0 else 1)
        }
    }

    abstract fun setConnected(connected: Boolean)

    abstract fun setHeld(held: Boolean)

    companion object {

        // Volatile makes a write from one thread visible to reads on other threads without
        // locking.
        @Volatile
        @JvmField
        var sharedValue: String? = null

        @Volatile
        @JvmField
        var sharedHolder: ServiceFactory? = null

        // Returns true only when the stored state is "connected"; it then rewrites the record as
        // disconnected with no error and since 0. A missing state counts as disconnected, so it
        // returns false.
        fun resetIfConnected(context: Context): Boolean {
            val prefs = context.getSharedPreferences(STATE_PREFS, Context.MODE_MULTI_PROCESS)
            // Only the state entry is compared; since values of 0 or below become null here.
            val engineState = mapOf(
                STATE_STATE to (prefs.getString(STATE_STATE, null) ?: VNE_STATE_DISCONNECTED),
                STATE_ERROR to prefs.getString(STATE_ERROR, null),
                STATE_SINCE to prefs.getLong(STATE_SINCE, 0).takeIf { it > 0 },
            )
            if (engineState[STATE_STATE] != VNE_STATE_CONNECTED) return false
            saveState(context, VNE_STATE_DISCONNECTED, null, 0)
            return true
        }

        // Putting a null error removes that key, as SharedPreferences treats putString with null
        // like remove.
        fun saveState(context: Context, state: String, error: String?, since: Long) {
            val editor = context
                .getSharedPreferences(STATE_PREFS, Context.MODE_MULTI_PROCESS)
                .edit()
                .putString(STATE_STATE, state)
                .putString(STATE_ERROR, error)
                .putLong(STATE_SINCE, since)
            // The install time is refreshed only on a connected save; other states leave the
            // previous value in place.
            if (state == VNE_STATE_CONNECTED) {
                editor.putLong(STATE_INSTALL, getLastUpdateTime(context))
            }
            // commit writes synchronously, so a following read from another process sees the new
            // record.
            editor.commit()
        }

        // A notice whose launchAction is "disconnect" counts as held and goes to the
        // low-importance channel; any other action uses the high-importance channel. The channel
        // is created on every call before the notification is built.
        fun buildNotification(context: Context, notice: Notice): Notification {
            val manager = context.getSystemService(NotificationManager::class.java)!!
            // The held notice uses low importance, the down notice high importance.
            val held = notice.launchAction == "disconnect"
            val channelId = if (held) "vne_tunnel_held" else "vne_tunnel_down"
            manager.createNotificationChannel(
                NotificationChannel(
                    channelId,
                    notice.channel,
                    if (held) NotificationManager.IMPORTANCE_LOW else NotificationManager.IMPORTANCE_HIGH,
                ),
            )
            // Stays null when the package has no launch activity, and then the notification opens
            // nothing on tap.
            val contentIntent = context.packageManager.getLaunchIntentForPackage(context.packageName)
                ?.let {
                    PendingIntent.getActivity(
                        context,
                        0,
                        it,
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    )
                }
            // Request code 1 keeps this broadcast apart from the activity intent, which uses code
            // 0; FLAG_UPDATE_CURRENT replaces the action on an existing matching intent.
            val actionPendingIntent = PendingIntent.getBroadcast(
                context,
                1,
                Intent(context, TunnelDownActionReceiver::class.java).setAction(notice.launchAction),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            // On Android 12+ the disconnect action requires an unlocked device.
            val actionBuilder = Notification.Action.Builder(null, notice.action, actionPendingIntent)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && held) {
                actionBuilder.setAuthenticationRequired(true)
            }
            val builder = Notification.Builder(context, channelId)
                .setContentTitle(notice.title)
                .setContentText(notice.body)
                .setStyle(Notification.BigTextStyle().bigText(notice.body))
                .setSmallIcon(android.R.drawable.stat_notify_error)
                .setCategory(Notification.CATEGORY_ERROR)
                .setContentIntent(contentIntent)
                .setAutoCancel(true)
            // Below Android 12 the disconnect action cannot require authentication, so it is
            // left out there.
            if (!held || Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                builder.addAction(actionBuilder.build())
            }
            // The notification auto-cancels on tap and is shown by showNotification under a fixed
            // id.
            return builder.build()
        }

        // Tries names of the form ".font<pid>-<tid>-<n>" for n from 0 to 99, such as
        // ".font1234-5678-0". createNewFile succeeds only for a name that does not exist yet, so
        // two threads never get the same file. It returns null without a cache directory or after
        // 100 misses.
        fun createTempFontFile(context: Context): File? {
            val cacheDir = context.cacheDir ?: return null
            val prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-"
            // Check at most 100 times to find an unused filename.
            for (i in 0 until 100) {
                val file = File(cacheDir, prefix + i)
                try {
                    val created = file.createNewFile()
                    if (created) {
                        return file
                    }
                } catch (e: IOException) {
                    // Failed to create file, keep searching.
                }
            }
            return null
        }

        // A missing resource id throws from openRawResource and is not caught here; the stream is
        // closed on both success and failure.
        fun copyResourceToFile(file: File, resources: Resources, id: Int): Boolean {
            var resourceStream: InputStream? = null
            try {
                resourceStream = resources.openRawResource(id)
                return copyStreamToFile(file, resourceStream)
            } finally {
                closeQuietly(resourceStream)
            }
        }

        // The file is overwritten, not appended, in 1024-byte chunks. inputStream must be
        // non-null, since the non-null assertion throws before any read. Only IOException maps to
        // false.
        fun copyStreamToFile(file: File, inputStream: InputStream?): Boolean {
            // Disk writes are allowed for this thread during the copy, and the old policy is
            // restored in the finally block.
            val oldPolicy = StrictMode.allowThreadDiskWrites()
            var out: FileOutputStream? = null
            try {
                out = FileOutputStream(file, false)
                val buffer = ByteArray(1024)
                var readLen: Int
                while ((inputStream!!.read(buffer).also { readLen = it }) != -1) {
                    out.write(buffer, 0, readLen)
                }
                return true
            } catch (e: IOException) {
                Log.e("TypefaceCompatUtil", "Error copying resource contents to temp file: " + e.message)
                return false
            } finally {
                // The output is closed before the policy is restored, so the final flush also runs
                // under the relaxed policy.
                closeQuietly(out)
                StrictMode.setThreadPolicy(oldPolicy)
            }
        }

        // Migration backup and cleanup functions to ensure migration safety.
        @Suppress("kotlin:S107")
        fun createMigrationBackup(
            targetDataPrefs: SharedPreferences,
            targetKeyPrefs: SharedPreferences,
            sources: StorageBridge,
            options: MigrationOptions,
            ivSeparator: String,
        ) {
            // Check if backup already exists (idempotent).
            // Check configSource first, then fall back to dataSource.
            val status =
                (sources.first as SharedPreferences).getString("FlutterSecureStorageBackupStatus", null)
                    ?: (sources.second as SharedPreferences).getString("FlutterSecureStorageBackupStatus", null)
            // The status is read from sources.first, falling back to sources.second. "complete" or
            // "deleted" makes the call a no-op, so repeating it is harmless.
            if (status == "complete" || status == "deleted") {
                // Backup already complete or deleted, skip
                Log.d("MigrationBackup", "Backup already exists (status: $status), skipping")
                return
            }
            // A "started" status means an earlier run stopped midway, so its partial copies are
            // removed before copying again.
            if ("started" == status) {
                // Incomplete backup - delete it and start over
                Log.w("MigrationBackup", "Found incomplete backup (status: started), deleting and restarting")
                deleteBackupEntries(targetDataPrefs, targetKeyPrefs, ivSeparator)
            }
            Log.i("MigrationBackup", "Starting backup creation (rename operation)...")

            // Mark backup as started
            // Store status in configSource
            if (options.enabled) {
                (sources.first as SharedPreferences)
                    .edit()
                    .putString("FlutterSecureStorageBackupStatus", "started")
                    .commit()
            }

            // Copy data items to backup
            val dataEditor = targetDataPrefs.edit()
            var dataBackedUp = 0
            // A data entry is copied only if its value is a String, its key contains ivSeparator
            // and it is not already a backup. For example, a key "a" + ivSeparator + "b" is copied
            // to the same key plus "_BACKUP".
            for ((key, value) in targetDataPrefs.all) {
                if (value is String && key.contains(ivSeparator) && !key.endsWith("_BACKUP")) {
                    dataEditor.putString(key + "_BACKUP", value)
                    dataBackedUp++
                }
            }
            // A failed commit throws and leaves the status at "started" when options.enabled is
            // true, so the next run deletes the copies and starts over.
            if (!dataEditor.commit()) {
                throw RuntimeException("Failed to copy encrypted data to backup")
            }

            // Copy wrapped keys to backup
            val keyEditor = targetKeyPrefs.edit()
            var keysBackedUp = 0
            for ((key, value) in targetKeyPrefs.all) {
                // Every String key entry is copied, with no ivSeparator filter, unlike the data
                // entries.
                if (value is String && !key.endsWith("_BACKUP")) {
                    keyEditor.putString(key + "_BACKUP", value)
                    keysBackedUp++
                }
            }
            // The status written as "started" stays on this throw, as on the data commit.
            if (!keyEditor.commit()) {
                throw RuntimeException("Failed to copy wrapped keys to backup")
            }

            // Mark backup complete
            if (options.enabled) {
                (sources.first as SharedPreferences)
                    .edit()
                    .putString("FlutterSecureStorageBackupStatus", "complete")
                    .commit()
            }
            Log.i(
                "MigrationBackup",
                "Backup complete: " + dataBackedUp + " data items, " + keysBackedUp + " wrapped keys, 0 ESP items - originals preserved until migration succeeds",
            )
        }

        // Removes the backup copies first, then the status key from sources.first only, so a later
        // createMigrationBackup no longer sees "complete" and would back up again.
        fun deleteMigrationBackup(
            targetDataPrefs: SharedPreferences,
            targetKeyPrefs: SharedPreferences,
            sources: StorageBridge,
            ivSeparator: String,
        ) {
            // Delete all _BACKUP entries.
            deleteBackupEntries(targetDataPrefs, targetKeyPrefs, ivSeparator)

            // Remove backup status key from configSource (where it was stored)
            (sources.first as SharedPreferences).edit().remove("FlutterSecureStorageBackupStatus").commit()
            Log.d("MigrationBackup", "Backup deleted and status key removed")
        }

        // A data key is removed only if it ends with "_BACKUP" and contains ivSeparator; in the
        // key store, every "_BACKUP" key is removed. Commit results are not checked, and the log
        // appears only when something was removed.
        fun deleteBackupEntries(
            targetDataPrefs: SharedPreferences,
            targetKeyPrefs: SharedPreferences,
            ivSeparator: String,
        ) {
            // Delete backups from dataSource.
            val dataEditor = targetDataPrefs.edit()
            var dataDeleted = 0
            for (key in targetDataPrefs.all.keys) {
                if (key.endsWith("_BACKUP") && key.contains(ivSeparator)) {
                    dataEditor.remove(key)
                    dataDeleted++
                }
            }
            dataEditor.commit()

            // Delete backups from keyStorage.
            val keyEditor = targetKeyPrefs.edit()
            var keysDeleted = 0
            for (key in targetKeyPrefs.all.keys) {
                if (key.endsWith("_BACKUP")) {
                    keyEditor.remove(key)
                    keysDeleted++
                }
            }
            keyEditor.commit()
            if (dataDeleted > 0 || keysDeleted > 0) {
                Log.d(
                    "MigrationBackup",
                    "Deleted " +
                        dataDeleted + " data _BACKUP entries, " +
                        keysDeleted + " key _BACKUP entries, " +
                        0 + " ESP _BACKUP entries",
                )
            }
        }

        /**
         * Removes the _MIGRATED marker entries containing [ivSeparator] from configSource.
         *
         * No-op if no markers are present.
         */
        fun deleteMigratedMarkers(sources: StorageBridge, ivSeparator: String) {
            val editor = (sources.first as SharedPreferences).edit()
            var markersDeleted = 0
            // getAll returns a map apart from the pending edits, so queuing removals while
            // iterating it is allowed.
            for (key in (sources.first as SharedPreferences).all.keys) {
                if (key.endsWith("_MIGRATED") && key.contains(ivSeparator)) {
                    editor.remove(key)
                    markersDeleted++
                }
            }
            editor.commit()
            if (markersDeleted > 0) {
                Log.d("MigrationBackup", "Deleted $markersDeleted _MIGRATED marker entries from configSource")
            }
        }

        /**
         * Deletes original (non-_BACKUP) entries from both storage locations.
         *
         * - dataSource: keys not ending with _BACKUP that contain ivSeparator, except those
         *   with a _MIGRATED marker in either source
         * - keyStorage: only when no _MIGRATED marker exists in configSource
         *
         * @param targetDataPrefs dataSource
         * @param targetKeyPrefs keyStorage
         * @param sources the storage pair, used only for the markers guard
         * @param ivSeparator substring that selects the data keys
         */
        fun cleanUpOriginals(
            targetDataPrefs: SharedPreferences,
            targetKeyPrefs: SharedPreferences,
            sources: StorageBridge,
            ivSeparator: String,
        ) {
            // Delete original entries from dataSource.
            val dataEditor = targetDataPrefs.edit()
            var dataDeleted = 0
            var itemsPreserved = 0
            for (key in targetDataPrefs.all.keys) {
                if (!key.endsWith("_BACKUP") && key.contains(ivSeparator)) {
                    // Check whether a _MIGRATED marker exists for this data key
                    val migrationMarker = key + "_MIGRATED"
                    val hasMarker =
                        (sources.first as SharedPreferences).contains(migrationMarker) ||
                            (sources.second as SharedPreferences).contains(migrationMarker)
                    if (hasMarker) {
                        // Already migrated: keep its original.
                        Log.d("MigrationBackup", "Preserving already-migrated key in dataSource: $key")
                        itemsPreserved++
                        continue
                    }
                    dataEditor.remove(key)
                    dataDeleted++
                }
            }
            dataEditor.commit()

            // Delete original entries from keyStorage, but only if no _MIGRATED marker
            // exists in configSource.
            val hasMigrationMarker = hasMigratedMarker(sources, ivSeparator)
            var keysDeleted = 0
            if (hasMigrationMarker) {
                Log.d(
                    "MigrationBackup",
                    "Preserving keyStorage originals (new wrapped AES key) — already-migrated keys exist",
                )
            } else {
                val keyEditor = targetKeyPrefs.edit()
                for (key in targetKeyPrefs.all.keys) {
                    if (!key.endsWith("_BACKUP")) {
                        keyEditor.remove(key)
                        keysDeleted++
                    }
                }
                keyEditor.commit()
            }
            Log.d(
                "MigrationBackup",
                "Deleted $dataDeleted original data entries (preserved $itemsPreserved already-migrated), " +
                    keysDeleted + " original key entries",
            )
        }

        // Uses the same path list as collectVneFiles; paths that are missing are skipped, and
        // failures are not reported.
        fun deleteVneFiles(filesDir: File) {
            collectVneFiles(filesDir).forEach { it.deleteRecursively() }
        }

        // The tunnel configuration plus the OOM draft and the OOM and crash reports under vne/.
        fun collectVneFiles(filesDir: File): List<File> {
            val vneDir = File(filesDir, "vne")
            val vneFiles = listOf(File(filesDir, "configuration.json"))
            // For filesDir F, the result is F/configuration.json, F/vne/oom_draft,
            // F/vne/oom_reports and F/vne/crash_reports.
            return vneFiles + listOf("oom_draft", "oom_reports", "crash_reports").map { File(vneDir, it) }
        }

        /**
         * Clears the tunnel configuration, runtime files and logs.
         *
         * Returns true only when every collected path was deleted or no longer exists.
         */
        fun clearVneFiles(filesDir: File): Boolean {
            // Also removes files in vne/ accepted by CrashReportFilter, plus vne/engine.log, which
            // deleteVneFiles leaves in place.
            val vneDir = File(filesDir, "vne")
            // Empty when the directory is missing; `?:` keeps the wipe moving instead of
            // bailing out.
            val crashDumps =
                (vneDir.listFiles(CrashReportFilter()) ?: emptyArray())
                    .toList()
            val paths = collectVneFiles(filesDir) + crashDumps + File(vneDir, "engine.log")
            paths.forEach { it.deleteRecursively() }
            // Checked after all deletions, so one path that could not be deleted makes the result
            // false.
            return paths.none { it.exists() }
        }

        // Last update time of this package, or 0 when it cannot be read.
        fun getLastUpdateTime(context: Context): Long = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        }.getOrDefault(0L)

        // Only sources.first is scanned; a marker must both end with "_MIGRATED" and contain
        // ivSeparator.
        fun hasMigratedMarker(sources: StorageBridge, ivSeparator: String): Boolean = (sources.first as SharedPreferences).all.keys.any { it.endsWith("_MIGRATED") && it.contains(ivSeparator) }

        // Selects the proxy `tag` in the "vne" group through the local Clash API.
        fun selectClashProxy(port: Int, secret: String, tag: String) {
            // Sends PUT /proxies/vne on loopback with the body {"name": tag}, and gives up after 3
            // seconds to connect or read.
            val connection = java.net.URL("http://127.0.0.1:$port/proxies/vne")
                .openConnection() as java.net.HttpURLConnection
            try {
                connection.requestMethod = "PUT"
                connection.connectTimeout = 3000
                connection.readTimeout = 3000
                connection.doOutput = true
                connection.setRequestProperty("Content-Type", "application/json")
                // With an empty secret, no Authorization header is sent at all.
                if (secret.isNotEmpty()) {
                    connection.setRequestProperty("Authorization", "Bearer $secret")
                }
                connection.outputStream.use {
                    it.write(JSONObject().put("name", tag).toString().toByteArray(Charsets.UTF_8))
                }
                val code = connection.responseCode
                // Any 2xx code, such as 204, passes; a 401 or 404 throws IllegalStateException.
                // Connection errors propagate as IOException, and the connection is closed in the
                // finally block on every path.
                check(code in 200..299) { "clash api: selecting $tag returned HTTP $code" }
            } finally {
                connection.disconnect()
            }
        }

        // The fixed notification id 2 makes each new notice replace the one shown before.
        fun showNotification(context: Context, notice: Notice) {
            context.getSystemService(NotificationManager::class.java)!!
                .notify(2, buildNotification(context, notice))
        }

        // A validated, non-VPN network with internet access that is not itself a VPN transport.
        fun isUsableNetwork(capabilities: NetworkCapabilities?) = capabilities != null &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN) &&
            capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED) &&
            !capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)

        // A null argument does nothing and an IOException is swallowed; other exceptions still
        // propagate.
        fun closeQuietly(closeable: Closeable?) {
            try {
                closeable?.close()
            } catch (_: IOException) {
            }
        }

        // Streams the file into a full-install session as "base.apk", syncs it and commits the
        // session. The result goes by broadcast to InstallResultReceiver. Any exception abandons
        // the session and is rethrown.
        fun installApk(context: Context, file: File) {
            val installer = context.packageManager.packageInstaller
            val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL).apply {
                setAppPackageName(context.packageName)
                setSize(file.length())
                // On Android 12+ ask to install without a user prompt.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    setRequireUserAction(PackageInstaller.SessionParams.USER_ACTION_NOT_REQUIRED)
                }
            }
            val sessionId = installer.createSession(params)
            val session = installer.openSession(sessionId)
            try {
                file.inputStream().use { input ->
                    session.openWrite("base.apk", 0, file.length()).use { output ->
                        input.copyTo(output)
                        // fsync makes sure the written bytes are persisted before the session is
                        // committed.
                        session.fsync(output)
                    }
                }
                // The sessionId serves as request code, so each session gets its own
                // PendingIntent. The installer adds its result extras to this intent, which needs
                // FLAG_MUTABLE on Android 12+.
                var flags = PendingIntent.FLAG_UPDATE_CURRENT
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                    flags = flags or PendingIntent.FLAG_MUTABLE
                }
                val pendingIntent = PendingIntent.getBroadcast(
                    context,
                    sessionId,
                    Intent(context, InstallResultReceiver::class.java),
                    flags,
                )
                session.commit(pendingIntent.intentSender)
                session.close()
            } catch (e: Exception) {
                session.abandon()
                throw e
            }
        }
    }
}

/**
 * Equals Typeface.BOLD, and ITALIC equals Typeface.ITALIC, so style 3 means bold italic in
 * findBestFont.
 */
internal const val BOLD = 1

internal const val ITALIC = 2

// Preferences file and keys of the engine state record.
internal const val STATE_PREFS = "vne_engine_state"

internal const val STATE_STATE = "state"

internal const val STATE_SINCE = "since"

internal const val STATE_ERROR = "error"

/**
 * Set to the package's last update time only when the state saved is connected.
 */
internal const val STATE_INSTALL = "install"

/**
 * A missing state entry is read as this value by resetIfConnected.
 */
const val VNE_STATE_DISCONNECTED = "disconnected"

const val VNE_STATE_CONNECTED = "connected"
