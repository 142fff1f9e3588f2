/*
 * Adds texture packs for jak2 from zips built in memory and checks what TexturePacks keeps from
 * each: the id made from the file name, the metadata line, and only this game's pictures under
 * texture_replacements. A second test changes order, on/off state and membership. After each
 * change it checks changed and what apply writes into the custom_assets layer under data. list
 * returns packs top first, and where two packs hold the same picture the top one's copy ends up in
 * the layer.
 */
package dev.dalreto.vr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** A game's texture packs as the Mods tab changes them, and the layer the set-up builds from them. */
class TexturePacksTest {
    @TempDir
    File dir;

    /**
     * Every pack goes into dir/packs for jak2; name is the zip's file name, from which the id is
     * made.
     */
    private TexturePacks.Pack add(String name, String... entries) throws IOException {
        return TexturePacks.add(new File(dir, "packs"), "jak2", new ByteArrayInputStream(StandIns.zip(entries)), name);
    }

    private List<String> order() {
        List<String> ids = new ArrayList<>();
        // Each pack shows as its id, with " off" after it when switched off, so one list checks
        // both order and state.
        for (TexturePacks.Pack pack : TexturePacks.list(new File(dir, "packs"), "jak2")) ids.add(pack.id + (pack.on ? "" : " off"));
        return ids;
    }

    @Test
    void aZipGivesOnlyThisGamesPicturesInsideThePack() throws Exception {
        // The zip mixes one jak2 picture, a jak1 picture, a path climbing out with .., and a text
        // file; only City/wall.PNG, upper-case extension and all, is expected to be kept.
        TexturePacks.Pack pack = add("My Pack (HD).zip", "metadata.json", "{\"name\": \"Shiny\", \"authors\": \"Ann\", \"version\": \"2\", \"description\": \"# Walls\"}",
                "x/custom_assets/jak2/texture_replacements/City/wall.PNG", "wall",
                "x/custom_assets/jak1/texture_replacements/jak.png", "b",
                "texture_replacements/../../escape.png", "c",
                "texture_replacements/notes.txt", "d");
        // "My Pack (HD).zip" gives my-pack-hd: lower case, .zip dropped, brackets and spaces
        // folded into single hyphens.
        assertEquals("my-pack-hd", pack.id);
        // The line joins name, version and authors from metadata.json with the count of kept
        // pictures.
        assertEquals("Shiny 2 by Ann, 1 picture", pack.line());
        assertEquals("# Walls", pack.description);
        File pictures = new File(dir, "packs/jak2/my-pack-hd/texture_replacements");
        assertTrue(new File(pictures, "City/wall.PNG").isFile());
        assertFalse(new File(pictures, "jak.png").exists());
        assertFalse(new File(dir, "packs/jak2/escape.png").exists());

        // A zip with no picture for this game is refused with an IOException and adds nothing, as
        // order() still shows one pack.
        IOException none = assertThrows(IOException.class,
                () -> add("jak1-only.zip", "custom_assets/jak1/texture_replacements/jak.png", "b"));
        assertEquals("No pictures for Jak II in it (texture_replacements): is it a texture pack for this game?", none.getMessage());
        assertEquals(List.of("my-pack-hd"), order());
    }

    @Test
    void onOffOrderAndRemoveDecideTheLayerAndTheTopPackWins() throws Exception {
        File packs = new File(dir, "packs");
        File data = new File(dir, "data");
        add("low.zip", "texture_replacements/eye.png", "low", "texture_replacements/low-only.png", "low");
        add("high.zip", "texture_replacements/eye.png", "high");
        // The pack added last comes first in the list.
        assertEquals(List.of("high", "low"), order());
        assertTrue(TexturePacks.changed(packs, "jak2", data));
        TexturePacks.apply(packs, "jak2", data);
        assertFalse(TexturePacks.changed(packs, "jak2", data));
        File layer = new File(data, "custom_assets/jak2/texture_replacements");
        assertEquals("high", PcPaths.read(new File(layer, "eye.png")));

        // move by 1 shifts a pack one place down; the second call, with the pack already at the
        // bottom, changes nothing.
        TexturePacks.move(packs, "jak2", "high", 1);
        TexturePacks.move(packs, "jak2", "high", 1);
        assertEquals(List.of("low", "high"), order());
        assertTrue(TexturePacks.changed(packs, "jak2", data));
        TexturePacks.apply(packs, "jak2", data);
        assertEquals("low", PcPaths.read(new File(layer, "eye.png")));

        // A pack that is off gives nothing to the layer, and apply also drops its pictures that no
        // other pack holds, such as low-only.png.
        TexturePacks.setOn(packs, "jak2", "low", false);
        assertEquals(List.of("low off", "high"), order());
        TexturePacks.apply(packs, "jak2", data);
        assertEquals("high", PcPaths.read(new File(layer, "eye.png")));
        assertFalse(new File(layer, "low-only.png").exists());

        // remove deletes the pack's folder, but the layer keeps its pictures until the next apply,
        // so changed reports true.
        TexturePacks.remove(packs, "jak2", "high");
        assertEquals(List.of("low off"), order());
        assertFalse(new File(packs, "jak2/high").exists());
        assertTrue(TexturePacks.changed(packs, "jak2", data));
    }
}
