/*
 * Tests TypefaceCompatBase under Robolectric, using the application cache directory and
 * SharedPreferences as real storage. An anonymous subclass stubs the abstract members, and raw()
 * fakes a Resources whose raw resource is a given stream, a failing one or missing. The migration
 * tests use data and keys as the two stores, and first and second as the configuration sources
 * reached through StorageBridge for status and _MIGRATED markers.
 */
package app.platform;

import static org.junit.Assert.*;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.os.Process;
import app.compat.MigrationOptions;
import app.fonts.FontRequest;
import app.provider.FontInfo;
import app.storage.StorageBridge;
import java.io.*;
import java.nio.file.Files;
import java.util.*;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TypefaceCompatBaseTest {
    static final TypefaceCompatBase.Companion C = TypefaceCompatBase.Companion;
    final Context ctx = RuntimeEnvironment.getApplication();
    final TypefaceCompatBase base = new TypefaceCompatBase() {
        public Typeface createFromFontInfos(Context c, FontInfo[] f, int s) { return null; }
        public Typeface createFromFontRequest(Context c, FontRequest r, Resources res, int id) { return null; }
        public void setConnected(boolean b) {}
        public void setHeld(boolean b) {}
    };

    /**
     * Read as lowest score wins, where the score is twice the weight distance plus one for an
     * italic mismatch. Style 3 asks for 700 italic, so upright 700 scores 1 and italic 600 scores
     * 200. At 400 upright, 500 and 300 tie at 200 and the earlier one wins, while 400 italic
     * scores 1 against 2 for 401 upright.
     */
    @Test public void findBestFontScoresWeightTwiceAndItalicOnce() {
        FontInfo upright700 = new FontInfo(700, false), italic600 = new FontInfo(600, true);
        assertSame(upright700, base.findBestFont(new FontInfo[]{italic600, upright700}, 3));
        FontInfo a = new FontInfo(500, false), b = new FontInfo(300, false), c = new FontInfo(400, true);
        assertSame(a, base.findBestFont(new FontInfo[]{a, b}, 0));
        assertSame(c, base.findBestFont(new FontInfo[]{new FontInfo(401, false), c}, 0));
        assertSame(c, base.findBestFont(new FontInfo[]{new FontInfo(400, false), c}, 2));
        assertNull(base.findBestFont(new FontInfo[0], 1));
    }

    /**
     * openRawResource returns the given stream or, for null, throws NotFoundException, covering
     * success, read failure and missing resource.
     */
    Resources raw(InputStream in) {
        Resources r = ctx.getResources();
        return new Resources(r.getAssets(), r.getDisplayMetrics(), r.getConfiguration()) {
            @Override public InputStream openRawResource(int id) {
                if (in == null) throw new Resources.NotFoundException("#" + id);
                return in;
            }
        };
    }

    static InputStream failing() {
        return new InputStream() { public int read() throws IOException { throw new IOException("gone"); } };
    }

    List<String> fontFiles() {
        List<String> names = new ArrayList<>();
        for (String n : ctx.getCacheDir().list()) if (n.startsWith(".font")) names.add(n);
        return names;
    }

    /**
     * A good copy, a read that fails and a missing resource must each leave no .font file behind
     * in the cache directory.
     */
    @Test public void createTypefaceFromTempFileAlwaysDeletesTheTempFile() {
        assertNotNull(base.createTypefaceFromTempFile(ctx, raw(new ByteArrayInputStream(new byte[]{1, 2})), 7, "f", 0));
        assertNull(base.createTypefaceFromTempFile(ctx, raw(failing()), 7, "f", 0));
        assertNull(base.createTypefaceFromTempFile(ctx, raw(null), 7, "f", 0));
        assertEquals(List.of(), fontFiles());
    }

    /**
     * Names are .font plus pid, tid and an index from 0 to 99. With 0 taken the helper returns 1.
     * That file plus 2 to 99 fill every name, so the next call returns null.
     */
    @Test public void createTempFontFileTakesTheFirstFreeOfHundredNames() throws IOException {
        String prefix = ".font" + Process.myPid() + "-" + Process.myTid() + "-";
        assertTrue(new File(ctx.getCacheDir(), prefix + 0).createNewFile());
        assertEquals(prefix + 1, C.createTempFontFile(ctx).getName());
        for (int i = 2; i < 100; i++) new File(ctx.getCacheDir(), prefix + i).createNewFile();
        assertNull(C.createTempFontFile(ctx));
    }

    @Test public void copyHelpersReplaceContentAndCloseTheResource() throws IOException {
        File f = new File(ctx.getCacheDir(), "copy");
        Files.write(f.toPath(), "old content".getBytes());
        assertTrue(C.copyStreamToFile(f, new ByteArrayInputStream("new".getBytes())));
        assertEquals("new", new String(Files.readAllBytes(f.toPath())));
        boolean[] closed = {false};
        InputStream in = new FilterInputStream(failing()) {
            @Override public void close() { closed[0] = true; }
        };
        // The stream fails on its first read, so the copy returns false, yet close must still have
        // been called.
        assertFalse(C.copyResourceToFile(f, raw(in), 7));
        assertTrue(closed[0]);
    }

    static final String SEP = "]";
    static final String STATUS = "FlutterSecureStorageBackupStatus";
    final SharedPreferences data = ctx.getSharedPreferences("data", 0), keys = ctx.getSharedPreferences("keys", 0);
    final StorageBridge sources = new StorageBridge(ctx, "name");
    final SharedPreferences first = ctx.getSharedPreferences("FlutterSecureStorageConfiguration:name", 0);
    final SharedPreferences second = ctx.getSharedPreferences("FlutterSecureStorageConfiguration", 0);

    static void put(SharedPreferences p, String... kv) {
        SharedPreferences.Editor e = p.edit();
        for (int i = 0; i < kv.length; i += 2) e.putString(kv[i], kv[i + 1]);
        e.commit();
    }

    static Map<String, ?> all(SharedPreferences p) { return new TreeMap<>(p.getAll()); }

    /**
     * Only data keys containing the separator get a _BACKUP copy, while every keys entry does;
     * with the option off, no status is written.
     */
    @Test public void createMigrationBackupCopiesSeparatedDataAndAllKeys() {
        put(data, "a]1", "x", "plain", "y");
        put(keys, "k", "w");
        C.createMigrationBackup(data, keys, sources, new MigrationOptions(false), SEP);
        assertNull(first.getString(STATUS, null));
        C.createMigrationBackup(data, keys, sources, new MigrationOptions(true), SEP);
        assertEquals(Map.of("a]1", "x", "a]1_BACKUP", "x", "plain", "y"), all(data));
        assertEquals(Map.of("k", "w", "k_BACKUP", "w"), all(keys));
        assertEquals("complete", first.getString(STATUS, null));
    }

    @Test public void createMigrationBackupSkipsDoneAndRestartsStarted() {
        put(data, "a]1", "x", "gone]2_BACKUP", "stale");
        put(keys, "gone_BACKUP", "stale");
        put(second, STATUS, "deleted");
        C.createMigrationBackup(data, keys, sources, new MigrationOptions(true), SEP);
        put(first, STATUS, "complete");
        put(second, STATUS, "started");
        // Neither the run with deleted in second nor this one, with complete in first and started
        // in second, may add a backup or drop the stale ones.
        C.createMigrationBackup(data, keys, sources, new MigrationOptions(true), SEP);
        assertEquals(Map.of("a]1", "x", "gone]2_BACKUP", "stale"), all(data));
        put(first, STATUS, "started");
        // With started in first, stale _BACKUP entries in both stores are removed, the original is
        // copied again, and the status ends complete.
        C.createMigrationBackup(data, keys, sources, new MigrationOptions(true), SEP);
        assertEquals(Map.of("a]1", "x", "a]1_BACKUP", "x"), all(data));
        assertEquals(Map.of(), all(keys));
        assertEquals("complete", first.getString(STATUS, null));
    }

    @Test public void deleteMigrationBackupRemovesBackupsAndStatus() {
        put(data, "a]1", "x", "a]1_BACKUP", "x", "b_BACKUP", "y");
        put(keys, "k", "w", "k_BACKUP", "w");
        put(first, STATUS, "complete");
        // Data loses only _BACKUP entries whose base contains the separator, so b_BACKUP stays;
        // keys loses every _BACKUP, and the status key is removed.
        C.deleteMigrationBackup(data, keys, sources, SEP);
        assertEquals(Map.of("a]1", "x", "b_BACKUP", "y"), all(data));
        assertEquals(Map.of("k", "w"), all(keys));
        assertFalse(first.contains(STATUS));
    }

    @Test public void cleanUpOriginalsKeepsMigratedKeys() {
        put(data, "a]1", "x", "b]2", "y", "c]3", "z", "c]3_BACKUP", "z", "plain", "p");
        put(keys, "k", "w", "k_BACKUP", "w");
        put(second, "b]2_MIGRATED", "1");
        // With a marker for b]2 only in second, b]2 survives while a]1, c]3 and k are deleted;
        // backups and plain stay.
        C.cleanUpOriginals(data, keys, sources, SEP);
        assertEquals(Map.of("b]2", "y", "c]3_BACKUP", "z", "plain", "p"), all(data));
        assertEquals(Map.of("k_BACKUP", "w"), all(keys));
        put(data, "a]1", "x");
        put(keys, "k", "w");
        put(first, "a]1_MIGRATED", "1", "other", "o");
        // With a]1's marker in first, both a]1 and k survive this round.
        C.cleanUpOriginals(data, keys, sources, SEP);
        assertEquals(Map.of("a]1", "x", "b]2", "y", "c]3_BACKUP", "z", "plain", "p"), all(data));
        assertEquals(Map.of("k", "w", "k_BACKUP", "w"), all(keys));
        // Markers go only from first; unrelated keys there and second's marker remain.
        C.deleteMigratedMarkers(sources, SEP);
        assertEquals(Map.of("other", "o"), all(first));
        assertEquals(Map.of("b]2_MIGRATED", "1"), all(second));
    }
}
