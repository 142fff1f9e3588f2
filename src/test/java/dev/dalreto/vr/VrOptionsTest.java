/*
 * Reads and writes the per-game options file and the party file through VrOptions. The options
 * test checks that unknown keys survive, that known values are clamped, rounded or set to their
 * default on read, and that a write then a read gives the same map. The other tests cover the
 * presets and the party file's name, server and build lines.
 */
package dev.dalreto.vr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The options file and the party file, as the option cards and the multiplayer card write them. */
class VrOptionsTest {
    @TempDir
    File dir;

    @Test
    void theFileKeepsOtherKeysAndCleansEachValueToItsKind() throws Exception {
        File file = VrOptions.file(dir, "jak2");
        file.getParentFile().mkdirs();
        // On read, an unknown key keeps only the first word of its value. Known keys are fixed:
        // view-height 55 becomes 40, msaa 3 becomes 2, body 1 becomes on, snap-degrees 12.6
        // becomes 15, and a missing seated reads as off.
        Files.write(file.toPath(), ("# mine\nfuture-key some value\nview-height 55\nmsaa 3\nbody 1\n"
                + "world-scale 1.45\nthird-person-scale nonsense\nsnap-degrees 12.6\n").getBytes());
        Map<String, String> values = VrOptions.read(file);
        assertEquals("some", values.get("future-key"));
        assertEquals("40", values.get("view-height"));
        assertEquals("2", values.get("msaa"));
        assertEquals("on", values.get("body"));
        // Scales read as whole percents and are written as factors: 1.45 reads as 145 and is
        // written back as 1.45, while nonsense falls to 100 and is written as 1.0.
        assertEquals("145", values.get("world-scale"));
        assertEquals("100", values.get("third-person-scale"));
        assertEquals("15", values.get("snap-degrees"));
        assertEquals("off", values.get("seated"));

        values.put("resolution", "80");
        VrOptions.write(file, values);
        String written = PcPaths.read(file);
        assertTrue(written.contains("\nworld-scale 1.45\n") && written.contains("\nthird-person-scale 1.0\n"), written);
        assertTrue(written.contains("\nfuture-key some\n") && written.contains("\nresolution 80\n"), written);
        assertEquals(values, VrOptions.read(file));
    }

    @Test
    void aPresetSetsItsOwnKeysAndBalancedEveryDefault() {
        Map<String, String> performance = VrOptions.preset(0);
        assertEquals("80", performance.get("resolution"));
        assertEquals("1", performance.get("msaa"));
        // Preset 0 sets only six keys; preset 1 sets every key in GRAPHICS.
        assertEquals(6, performance.size());
        Map<String, String> balanced = VrOptions.preset(1);
        assertEquals(VrOptions.GRAPHICS.length, balanced.size());
        assertEquals("100", balanced.get("resolution"));
    }

    @Test
    void thePartyFileKeepsACleanNameAndServerAndTheBuild() throws Exception {
        File party = VrOptions.partyFile(dir);
        // With no file yet, readParty offers Player followed by four digits as the name.
        assertTrue(VrOptions.readParty(party).get("name").matches("Player[0-9]{4}"));
        // The name is trimmed, é becomes ?, and the rest is cut to its first 24 characters, so
        // "City!!" ends at C.
        VrOptions.writeParty(party, "  Jak\u00e9 the Hero of Haven City!!  ", "party.example.org:8120", "0.1.1");
        Map<String, String> read = VrOptions.readParty(party);
        assertEquals("Jak? the Hero of Haven C", read.get("name"));
        assertEquals("party.example.org:8120", read.get("server"));
        // A server with spaces and a semicolon is not kept, and readParty gives an empty string
        // for it.
        VrOptions.writeParty(party, "Jak", "bad server; rm -rf", "0.1.1");
        assertEquals("", VrOptions.readParty(party).get("server"));
        // stampParty rewrites the build line and keeps the name; the empty server is left out of
        // the file.
        VrOptions.stampParty(dir, "0.1.2");
        assertEquals("# Jak and Daxter Quest VR multiplayer (Jak 1): the launcher writes this.\nname Jak\nbuild 0.1.2\n",
                PcPaths.read(party));
    }
}
