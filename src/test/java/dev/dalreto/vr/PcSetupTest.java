/*
 * Drives PcSetup against the engine files that StandIns.install copies in. Each test lets start
 * run on its own and polls PcSetup.STATE until running turns false. One test takes a game through
 * set-up from a disc image, a build again after a texture pack is added, and removal, checking
 * status, the ready mark and the disc line at each stage. The others cover a bad image, a stop in
 * mid-run, the disc line for known and unknown serials, and how the ready mark's lines decide
 * READY or OUTDATED.
 */
package dev.dalreto.vr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Setting a game up, building it again and removing it, through PcSetup with the engine stand-in. */
class PcSetupTest {
    @TempDir
    File dir;

    /**
     * start returns at once and the work ends later, so callers wait here for STATE.running to
     * drop before reading STATE.failure or status; StandIns.await gives up after about 30 seconds.
     */
    private void setUp(PcPaths paths, File disc) throws InterruptedException {
        PcSetup.start(paths, "jak1", disc, () -> { });
        StandIns.await(() -> !PcSetup.STATE.running, "the set-up");
    }

    @Test
    void setUpFromADiscThenAgainFromTheFolderThenRemove() throws Exception {
        PcPaths paths = StandIns.install(dir);
        setUp(paths, StandIns.disc(new File(dir, "disc"), "SCUS_971.24;1"));
        assertNull(PcSetup.STATE.failure);
        assertEquals(PcSetup.Status.READY, PcSetup.status(paths, "jak1"));
        assertTrue(PcPaths.read(paths.readyMark("jak1")).startsWith("0.1.2\nid "));
        assertEquals("Set up from your disc SCUS-97124, NTSC-U (US).", DiscVersion.describe(paths.extracted("jak1")));

        // A texture pack added since makes the game Outdated; building again puts its pictures in.
        TexturePacks.add(paths.texturePacks(), "jak1", new ByteArrayInputStream(
                StandIns.zip("texture_replacements/common/eye.png", "png")), "eyes.zip");
        assertEquals(PcSetup.Status.OUTDATED, PcSetup.status(paths, "jak1"));
        // A null disc asks for a build again with no image; the test then expects READY and the
        // new picture listed in built-from.txt.
        setUp(paths, null);
        assertNull(PcSetup.STATE.failure);
        assertEquals(PcSetup.Status.READY, PcSetup.status(paths, "jak1"));
        assertTrue(PcPaths.read(new File(paths.compiled("jak1"), "iso/built-from.txt")).contains("./common/eye.png"));

        PcSetup.remove(paths, "jak1");
        assertEquals(PcSetup.Status.NONE, PcSetup.status(paths, "jak1"));
        assertNull(DiscVersion.describe(paths.extracted("jak1")));
    }

    @Test
    void aBadImageFailsWithTheExtractorsWordsAndItsLog() throws Exception {
        PcPaths paths = StandIns.install(dir);
        File junk = new File(dir, "junk.iso");
        Files.write(junk.toPath(), new byte[] {1, 2, 3});
        // Three bytes hold no boot file, so the failure is expected to quote the extractor's error
        // with its exit code in brackets and to name a setup-jak1- log under paths.logs.
        setUp(paths, junk);
        assertTrue(PcSetup.STATE.failure.startsWith("The set-up stopped (1): Error: no PlayStation 2 boot file"),
                PcSetup.STATE.failure);
        assertTrue(PcSetup.STATE.failure.contains(paths.logs.getPath() + File.separator + "setup-jak1-"));
        assertEquals(PcSetup.Status.NONE, PcSetup.status(paths, "jak1"));
    }

    @Test
    void stoppingEndsTheRunAndSaysSo() throws Exception {
        PcPaths paths = StandIns.install(dir);
        PcSetup.start(paths, "jak1", StandIns.disc(new File(dir, "disc"), "SCES_503.61;1"), () -> { });
        // stop is only called once STATE.process is set, so there is a running extractor to end
        // rather than a race with the start.
        StandIns.await(() -> PcSetup.STATE.process != null, "the extractor's start");
        PcSetup.stop();
        StandIns.await(() -> !PcSetup.STATE.running, "the stop");
        assertEquals("Stopped. It starts again from the beginning next time.", PcSetup.STATE.failure);
        assertEquals(PcSetup.Status.NONE, PcSetup.status(paths, "jak1"));
    }

    @Test
    void theDiscLineNamesTheVersionOrTheSerialAlone() throws Exception {
        File extracted = new File(dir, "iso_data/jak2");
        extracted.mkdirs();
        Files.write(new File(extracted, "buildinfo.json").toPath(),
                "[{\"serial\": \"SCKA-20010\", \"elf_hash\": 1}]".getBytes());
        assertEquals("Set up from your disc SCKA-20010, NTSC-K (Korea).", DiscVersion.describe(extracted));
        Files.write(new File(extracted, "buildinfo.json").toPath(),
                "[{\"serial\": \"SLUS-12345\", \"elf_hash\": 1}]".getBytes());
        assertEquals("Set up from your disc SLUS-12345.", DiscVersion.describe(extracted));
    }

    @Test
    void newGameCodeMakesAGameBuiltByAnotherVersionOutdated() throws Exception {
        PcPaths paths = StandIns.install(dir);
        // The ready mark is written by hand here. With the current gameCode id and "data 1", the
        // status reads READY even though the first line says 0.1.1. The same mark with "data 2"
        // reads OUTDATED, and so does a mark holding only an older version.
        String id = PcSetup.gameCode(paths).id;
        paths.data().mkdirs();
        new File(paths.compiled("jak1"), "iso").mkdirs();
        Files.write(paths.readyMark("jak1").toPath(), ("0.1.1\nid " + id + "\ndata 1\n").getBytes());
        assertEquals(PcSetup.Status.READY, PcSetup.status(paths, "jak1"));
        Files.write(paths.readyMark("jak1").toPath(), ("0.1.1\nid " + id + "\ndata 2\n").getBytes());
        assertEquals(PcSetup.Status.OUTDATED, PcSetup.status(paths, "jak1"));
        Files.write(paths.readyMark("jak1").toPath(), "0.1.0\n".getBytes());
        assertEquals(PcSetup.Status.OUTDATED, PcSetup.status(paths, "jak1"));
    }
}
