/*
 * Checks EngineLog's file handling: appending lines with a trim that only size triggers, and
 * reading back recent non-blank lines.
 */
package app.tunnel;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EngineLogTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();

    static List<String> lines(String prefix, int from, int to) {
        List<String> lines = new ArrayList<>();
        for (int i = from; i < to; i++) lines.add(prefix + i);
        return lines;
    }

    @Test public void appendTrimsToTheLast500LinesOnlyPast256KiB() throws Exception {
        File file = new File(dir.getRoot(), "vne/engine.log");
        // An empty append creates no file. The next append creates the missing vne directory along
        // with the file.
        EngineLog.INSTANCE.appendLines(file, List.of());
        assertFalse(file.exists());
        EngineLog.INSTANCE.appendLines(file, lines("short ", 0, 600));
        assertEquals(lines("short ", 0, 600), Files.readAllLines(file.toPath()));
        String pad = "x".repeat(500);
        EngineLog.INSTANCE.appendLines(file, lines(pad, 0, 600));
        assertEquals(lines(pad, 100, 600), Files.readAllLines(file.toPath()));
    }

    @Test public void readRecentLinesSkipsBlankLinesAndKeepsTheLast500() throws Exception {
        File file = new File(dir.getRoot(), "engine.log");
        // A missing file reads as an empty list.
        assertEquals(List.of(), EngineLog.readRecentLines(EngineLog.INSTANCE, file));
        Files.writeString(file.toPath(), String.join("\n\n", lines("line ", 0, 501)) + "\n\n");
        assertEquals(lines("line ", 1, 501), EngineLog.readRecentLines(EngineLog.INSTANCE, file));
    }
}
