/*
 * Tests three things: how ModList reads a list's JSON into entries, how it fetches both lists and
 * falls back on a saved copy, and how a downloaded pack is added and updated by TexturePacks.
 * StandIns serves files under the hosts and paths the lists name, so a test changes a server's
 * answer by serving or deleting a file. Each download is checked against the size and SHA-256 that
 * its list gives for that version.
 */
package dev.dalreto.vr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The two mod lists: reading them, and adding a pack from them, against the GitHub and jakmods.dev stand-in. */
class ModListTest {
    /**
     * The path of the first list under the raw-file host. PcLauncherTest serves its list at this
     * same path.
     */
    static final String OURS_PATH = "/example-user/JakAndDaxter-Quest-VR/main/mods/mods.json";
    @TempDir
    File dir;

    /**
     * Builds one version entry whose size and SHA-256 match the given bytes, so a download of
     * exactly those bytes passes both checks.
     */
    static String pack(String version, String url, byte[] file) throws Exception {
        StringBuilder sha = new StringBuilder();
        // Each digest byte becomes two lowercase hex digits, 64 in all.
        for (byte b : MessageDigest.getInstance("SHA-256").digest(file)) sha.append(String.format("%02x", b));
        return "{\"version\": \"" + version + "\", \"assets\": {\"any\": \"" + url + "\"}, \"sha256\": \"" + sha
                + "\", \"size\": " + file.length + ", \"publishedDate\": \"2026-11-01T10:00:00Z\"}";
    }

    @Test
    void aListReadsItsPacksAndMods() {
        List<ModList.Entry> entries = ModList.read("jakquestvr", "{\"schemaVersion\": \"1.4\",\n"
                + " \"texturePacks\": {\"hd\": {\"displayName\": \"HD \\u004aak\", \"authors\": [\"Ann\", \"Bo\"],"
                + " \"supportedGames\": [\"jak1\", \"jak9\"], \"versions\": [{\"version\": \"1.2\", \"size\": 2048,"
                + " \"assets\": {\"any\": \"https://github.com/a/hd/releases/download/v1.2/hd.zip\"}},"
                + " {\"version\": \"1.10\", \"size\": 4096, \"assets\": {\"any\": \"https://example.org/hd.zip\"}}]}},\n"
                + " \"mods\": {\"vr\": {\"authors\": \"Cy\", \"versions\": [{\"assets\": {\"quest\": \"https://github.com/q.zip\"}}]},"
                + " \"rando\": {\"supportedGames\": [\"jak2\"], \"websiteUrl\": \"https://jakmods.dev/rando\"}}}");
        assertEquals(3, entries.size());
        ModList.Entry hd = entries.get(0);
        // Of the versions 1.2 and 1.10, the entry takes 1.10 together with its size, 4096.
        assertEquals("HD Jak 1.10 by Ann, Bo", hd.line());
        // jak9 is dropped from supportedGames, leaving jak1 alone.
        assertEquals(List.of("jak1"), hd.games);
        assertEquals(4096, hd.size);
        // The asset of the version taken is not on GitHub, so the entry carries a reason in place
        // of a download.
        assertEquals("Its file is not on GitHub: download it from its page, then add it from the file.", hd.why);
        // The mod with a 'quest' asset is QUEST_PACKAGE. The mod with no versions but a website is
        // FLAT_SCREEN and keeps that page.
        assertEquals(ModList.Kind.QUEST_PACKAGE, entries.get(1).kind);
        assertEquals("vr by Cy", entries.get(1).line());
        assertEquals(ModList.Kind.FLAT_SCREEN, entries.get(2).kind);
        assertEquals("https://jakmods.dev/rando", entries.get(2).page);
        assertTrue(entries.get(2).forGame("jak2") && !entries.get(2).forGame("jak1"));

        // A numeric schemaVersion of 2 is refused, with the number in the message, while the
        // string '1.4' above was read.
        IllegalArgumentException other = assertThrows(IllegalArgumentException.class,
                () -> ModList.read("jakmods", "{\"schemaVersion\": 2}"));
        assertEquals("a list of another format (2)", other.getMessage());
        // Each text fails in the JSON reader: an array root, text after the end, a leading zero,
        // an unknown escape, a missing colon and an empty text.
        for (String broken : new String[] {"[1]", "{\"a\": 1} x", "{\"a\": 01}", "{\"a\": \"\\q\"}", "{\"a\" 1}", ""}) {
            assertThrows(IllegalArgumentException.class, () -> ModList.read("jakmods", broken), broken);
        }
    }

    @Test
    void fetchReadsBothListsAndKeepsACopyForWhenOneIsDown() throws Exception {
        StandIns.hosts();
        byte[] file = StandIns.zip("texture_replacements/a.png", "png");
        String url = "https://github.com/a/hd/releases/download/v1/hd.zip";
        StandIns.serve("raw.githubusercontent.com", OURS_PATH, ("{\"schemaVersion\": \"1.0\", \"texturePacks\":"
                + " {\"hd\": {\"displayName\": \"HD\", \"versions\": [" + pack("1.0", url, file) + "]}}}").getBytes(StandardCharsets.UTF_8));
        StandIns.serve("jakmods.dev", "mods.json", ("{\"schemaVersion\": \"1.0\", \"mods\": {\"rando\":"
                + " {\"displayName\": \"Randomizer\"}}}").getBytes(StandardCharsets.UTF_8));
        // Each fetch keeps a copy of each list in dir, and later fetches fall back on that copy.
        ModList lists = ModList.fetch(dir, "test");
        assertEquals(List.of(), lists.problems);
        // A ref is the list's name, a colon, then the key the list gives the entry.
        assertEquals(List.of("jakquestvr:hd", "jakmods:rando"), List.of(lists.entries.get(0).ref(), lists.entries.get(1).ref()));
        // newer gives the listed version when it is above the one given, and null when the two are
        // equal.
        assertEquals("1.0", lists.newer("jakquestvr:hd", "0.9").version);
        assertNull(lists.newer("jakquestvr:hd", "1.0"));

        // With the second list gone, its server answers 404, and the copy from the first fetch
        // still supplies both entries.
        new File(StandIns.SITE, "jakmods.dev/mods.json").delete();
        lists = ModList.fetch(dir, "test");
        assertEquals(2, lists.entries.size());
        assertEquals(List.of("jakmods.dev's mod list could not be read now (the server answered 404): the copy from before is shown."),
                lists.problems);
        // Once the copy is deleted too, the problem message no longer mentions one.
        new File(dir, "jakmods-mods.json").delete();
        assertEquals(List.of("jakmods.dev's mod list could not be read (the server answered 404)."),
                ModList.fetch(dir, "test").problems);
    }

    @Test
    void aPackIsAddedFromTheListThenUpdatedAndAWrongFileIsRefused() throws Exception {
        StandIns.hosts();
        // The first file holds one picture and the second two, so the pack's line shows which
        // version is in place.
        byte[] first = StandIns.zip("custom_assets/jak1/texture_replacements/a.png", "one");
        byte[] second = StandIns.zip("custom_assets/jak1/texture_replacements/a.png", "two",
                "custom_assets/jak1/texture_replacements/b.png", "two");
        StandIns.serve("github.com", "/a/hd/releases/download/v1/hd.zip", first);
        StandIns.serve("github.com", "/a/hd/releases/download/v2/hd.zip", second);
        String one = pack("1.0", "https://github.com/a/hd/releases/download/v1/hd.zip", first);
        ModList.Entry entry = ModList.read("jakquestvr", "{\"schemaVersion\": \"1.0\", \"texturePacks\": {\"hd\":"
                + " {\"displayName\": \"HD\", \"versions\": [" + one + "]}}}").get(0);
        File packs = new File(dir, "packs");
        TexturePacks.Pack added;
        // download returns the file it saved in the downloads folder. add records the entry's ref
        // as the pack's origin.
        try (InputStream in = new FileInputStream(ModList.download(entry, "test", new File(dir, "downloads")))) {
            added = TexturePacks.add(packs, "jak1", in, "hd.zip", entry);
        }
        assertEquals("jakquestvr:hd", added.from);
        assertEquals("HD 1.0, 1 picture", added.line());

        ModList.Entry newer = ModList.read("jakquestvr", "{\"schemaVersion\": \"1.0\", \"texturePacks\": {\"hd\":"
                + " {\"displayName\": \"HD\", \"versions\": [" + one + ", "
                + pack("1.1", "https://github.com/a/hd/releases/download/v2/hd.zip", second) + "]}}}").get(0);
        try (InputStream in = new FileInputStream(ModList.download(newer, "test", new File(dir, "downloads")))) {
            // update replaces the added pack in place: the list still holds one pack, now at 1.1
            // with two pictures.
            TexturePacks.update(packs, "jak1", added.id, in, "hd.zip", newer);
        }
        List<TexturePacks.Pack> now = TexturePacks.list(packs, "jak1");
        assertEquals(1, now.size());
        assertEquals("HD 1.1, 2 pictures", now.get(0).line());

        // Serving the larger second file at the first version's address fails the size check.
        StandIns.serve("github.com", "/a/hd/releases/download/v1/hd.zip", second);
        IOException wrong = assertThrows(IOException.class, () -> ModList.download(entry, "test", new File(dir, "downloads")));
        assertEquals("HD's file is not the size its list gives: not added.", wrong.getMessage());
        // Same size with one byte changed: here only the SHA-256 check can refuse the file.
        byte[] changed = first.clone();
        changed[changed.length - 1]++;
        StandIns.serve("github.com", "/a/hd/releases/download/v1/hd.zip", changed);
        wrong = assertThrows(IOException.class, () -> ModList.download(entry, "test", new File(dir, "downloads")));
        assertEquals("HD's file is not the one its list names (its SHA-256): not added.", wrong.getMessage());
        // A refused download leaves no partial file behind.
        assertFalse(new File(dir, "downloads/download.partial").exists());
    }

    @Test
    void versionsCompareAsNumbers() {
        // A leading 'v' is ignored and 1.10 ranks above 1.9. '1.0' equals '1', and '1.0-beta'
        // ranks below '1.0-rc'.
        assertEquals(1, ModList.compareVersions("v1.10", "1.9"));
        assertEquals(0, ModList.compareVersions("1.0", "1"));
        assertEquals(-1, ModList.compareVersions("1.0-beta", "1.0-rc"));
    }
}
