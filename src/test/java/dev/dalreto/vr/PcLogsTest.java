/*
 * Builds an install with StandIns.install, fills its game-log, launcher-log, settings and home
 * folders with files of known ages and sizes, then reads back the zip that PcLogs.gather returns.
 * The assertions fix the entry order: summary first, then game logs newest first, then launcher
 * logs, settings and the launcher log. They also check that only six of the eight .log files are
 * taken, that notes.txt is left out, that a large log is cut to its last 32 MiB, and what the
 * summary's first lines say.
 */
package dev.dalreto.vr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Gather the logs: one zip with the summary, the newest logs and the settings. */
class PcLogsTest {
    @TempDir
    File dir;

    @Test
    void theZipHoldsTheSummaryTheNewestLogsAndTheSettings() throws Exception {
        PcPaths paths = StandIns.install(dir);
        paths.gameLogs().mkdirs();
        paths.logs.mkdirs();
        for (int i = 0; i < 8; i++) {
            File log = new File(paths.gameLogs(), "game-" + i + ".log");
            Files.write(log.toPath(), ("run " + i).getBytes());
            // Writing at 3L << 30 makes the last log a sparse file of just over 3 GiB, far bigger
            // than any cap; an int shift 3 << 30 would overflow to a negative number.
            if (i == 7) try (RandomAccessFile big = new RandomAccessFile(log, "rw")) {
                big.seek(3L << 30);
                big.write("newest".getBytes());
            }
            // Times one second apart make game-7 the newest and game-0 the oldest, so the expected
            // entries run from 7 down to 2, and game-0 and game-1 fall outside.
            log.setLastModified(1_700_000_000_000L + i * 1000L);
        }
        Files.write(new File(paths.logs, "setup-jak1.log").toPath(), "set-up".getBytes());
        Files.write(new File(paths.gameLogs(), "notes.txt").toPath(), "not a log".getBytes());
        VrOptions.write(paths.vrOptions("jak3"), VrOptions.read(paths.vrOptions("jak3")));
        paths.home.mkdirs();
        Files.write(paths.launcherLog().toPath(), "opened".getBytes());
        paths.extracted("jak1").mkdirs();
        // The serial is split across a line break here, yet the summary is expected to show it on
        // one line as [{"serial": "SCUS-97124"}].
        Files.write(new File(paths.extracted("jak1"), "buildinfo.json").toPath(), "[{\"serial\":\n \"SCUS-97124\"}]".getBytes());

        List<String> names = new ArrayList<>();
        String summary = "";
        byte[] big = {};
        try (ZipInputStream zip = new ZipInputStream(new FileInputStream(PcLogs.gather(paths)))) {
            for (ZipEntry entry = zip.getNextEntry(); entry != null; entry = zip.getNextEntry()) {
                names.add(entry.getName());
                if (entry.getName().equals("summary.txt")) summary = new String(zip.readAllBytes(), StandardCharsets.UTF_8);
                if (entry.getName().equals("game-logs/game-7.log")) big = zip.readAllBytes();
            }
        }
        // setup-jak1.log from paths.logs is expected under launcher-logs/, the jak3 options under
        // settings/, and the launcher log from home at the zip's root.
        assertEquals(List.of("summary.txt", "game-logs/game-7.log", "game-logs/game-6.log", "game-logs/game-5.log",
                "game-logs/game-4.log", "game-logs/game-3.log", "game-logs/game-2.log", "launcher-logs/setup-jak1.log",
                "settings/jak3-vr-options.txt", "launcher.log"), names);
        // Only the tail of the 3 GiB file is kept, 32 << 20 bytes, and it still ends with the
        // "newest" written at the far end.
        assertEquals(32 << 20, big.length);
        assertTrue(new String(big, StandardCharsets.UTF_8).endsWith("newest"));
        assertTrue(summary.startsWith("Jak and Daxter VR (PC) 0.1.2\n"), summary);
        assertTrue(summary.contains("\nJak and Daxter: The Precursor Legacy: not set up; disc [{\"serial\": \"SCUS-97124\"}]\n"), summary);
    }
}
