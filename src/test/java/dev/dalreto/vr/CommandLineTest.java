package dev.dalreto.vr;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The launcher's commands without its window: --self-test, --render and --write-icon. */
class CommandLineTest {
    @TempDir
    File dir;

    @Test
    void selfTestPassesOnTheReleaseAndNamesEachProblem() throws Exception {
        PcPaths paths = StandIns.install(dir);
        // Each of the next four steps breaks one check. The second run must report all four, each
        // on its own line in the order shown, then the count and exit 1.
        assertEquals("self-test: OK\nexit 0", StandIns.launch(paths, "--self-test"));
        // Replaces controls.md with a short text that the self-test refuses.
        Files.write(new File(paths.texts(), "controls.md").toPath(), "## Controllers\n### Touch\n## Moving\n".getBytes());
        new File(paths.gameFolder(), "SDL3.dll").delete();
        PcPaths.deleteRecursively(new File(paths.template(), "game/assets/jak3"));
        Files.write(new File(paths.template(), "game-code.txt").toPath(), "id ABC\ndata 1\n".getBytes());
        assertEquals("self-test: controls.md has not the controllers and the sections the Controls tab shows\n"
                + "self-test: game/SDL3.dll is missing\n"
                + "self-test: game/data/game/assets/jak3 is missing\n"
                + "self-test: game/data/game-code.txt is missing or has no id and data version (an update would build every game again)\n"
                + "self-test: 4 wrong\nexit 1", StandIns.launch(paths, "--self-test"));
    }

    @Test
    void renderPaintsATabIntoAPicture() throws Exception {
        PcPaths paths = StandIns.install(dir);
        File png = new File(dir, "controls.png");
        // The picture is written at the width and height given on the command line.
        assertEquals("exit 0", StandIns.launch(paths, "--render", "4", png.getPath(), "640", "480"));
        BufferedImage image = ImageIO.read(png);
        assertEquals(640, image.getWidth());
        assertEquals(480, image.getHeight());
    }

    @Test
    void writeIconWritesSevenSizes() throws Exception {
        File icon = new File(dir, "icon.ico");
        PcLauncher.main(new String[] {"--write-icon", icon.getPath()});
        // Reads the ICO header little-endian: type 1 at offset 2 marks an icon, the image count is
        // at offset 4, and 16-byte directory entries start at offset 6 with the width in their
        // first byte.
        ByteBuffer header = ByteBuffer.wrap(Files.readAllBytes(icon.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals(1, header.getShort(2));
        assertEquals(7, header.getShort(4));
        // A width byte of 0 stands for 256 pixels in the ICO format, so the seventh size is 256.
        int[] sizes = {16, 24, 32, 48, 64, 128, 0};
        for (int i = 0; i < 7; i++) assertEquals(sizes[i], header.get(6 + 16 * i) & 0xff);
    }
}
