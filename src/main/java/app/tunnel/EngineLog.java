package app.tunnel;

import android.content.Context;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;

/**
 * Access to the engine's own log file.
 */
public final class EngineLog {

    public static final EngineLog INSTANCE = new EngineLog();

    /** Log severity names. */
    public static final List<String> LEVELS = java.util.Arrays.asList("PANIC", "FATAL", "ERROR", "WARN");

    public static final Object MUTEX = new Object();

    /** ANSI colour codes, which the engine puts in its messages for a terminal. */
    public static final Pattern CLEANUP_REGEX = Pattern.compile("\\u001B\\[[;\\d]*m");

    public static File logFile(Context context) {
        return new File(new File(context.getFilesDir(), "vne"), "engine.log");
    }

    /**
     * The last 500 non-empty lines, oldest first, reading whatever the file holds.
     *
     * A missing file is an empty history, not an error.
     */
    public static List readRecentLines(EngineLog log, File file) throws IOException {
        // Same monitor as appendLines, which calls this while already holding it; Java monitors
        // are reentrant, so that does not deadlock.
        synchronized (log) {
            if (!file.exists()) {
                return Collections.emptyList();
            }
            ArrayList<String> lines = new ArrayList<>();
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    lines.add(line);
                }
            }
            // Blank lines are dropped before counting, so they never use any of the 500 slots.
            ArrayList<String> nonEmpty = new ArrayList<>();
            for (String line : lines) {
                if (line.length() > 0) {
                    nonEmpty.add(line);
                }
            }
            int size = nonEmpty.size();
            // With 620 non-empty lines, indices 120 to 619 are kept.
            if (500 >= size) {
                return new ArrayList<>(nonEmpty);
            }
            ArrayList<String> recent = new ArrayList<>(500);
            for (int i = size - 500; i < size; i++) {
                recent.add(nonEmpty.get(i));
            }
            return recent;
        }
    }

    /** Appends the lines and trims the file to its recent lines once it grows past 256 KiB. */
    public final synchronized void appendLines(File file, List lines) throws IOException {
        // Empty input writes nothing; joinLines would otherwise add a lone newline.
        if (lines.isEmpty()) {
            return;
        }
        File parentFile = file.getParentFile();
        if (parentFile != null) {
            parentFile.mkdirs();
        }
        String text = joinLines(lines);
        Charset charset = StandardCharsets.UTF_8;
        try (FileOutputStream stream = new FileOutputStream(file, true)) {
            stream.write(text.getBytes(charset));
        }
        // 262144 bytes is 256 KiB; the check follows the append, so the file can briefly exceed
        // it.
        if (file.length() > 262144L) {
            String trimmed = joinLines(readRecentLines(this, file));
            // Opened without append, so the file is replaced by at most 500 recent lines.
            try (FileOutputStream stream = new FileOutputStream(file)) {
                stream.write(trimmed.getBytes(StandardCharsets.UTF_8));
            }
        }
    }

    /** Lines separated by newlines, with a trailing newline. */
    private static String joinLines(List lines) {
        StringBuilder text = new StringBuilder();
        int position = 0;
        for (Object line : lines) {
            if (++position > 1) {
                text.append("\n");
            }
            text.append(line);
        }
        // The trailing newline keeps the next append on a fresh line.
        text.append("\n");
        return text.toString();
    }
}
