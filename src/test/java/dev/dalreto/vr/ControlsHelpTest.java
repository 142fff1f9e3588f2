/*
 * Feeds parse small Markdown texts and checks the sections it returns. Then it checks how a
 * controls layout is split into controller types, PC notes and common sections.
 */
package dev.dalreto.vr;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;
import org.junit.jupiter.api.Test;

/** The Markdown of the Controls and Credits tabs. */
class ControlsHelpTest {
    @Test
    void sectionsHoldParagraphsAndTables() {
        List<ControlsHelp.Section> sections = ControlsHelp.parse("before any heading\n# Moving\nThe left\nstick moves.\n"
                + "- A list item\n\n| Control | What |\n|:---|---:|\n| Stick | Moves |\n|A|B|\nAfter.\n####### not a heading");
        // The text before the first heading makes no section, so only Moving comes back.
        assertEquals(1, sections.size());
        ControlsHelp.Section moving = sections.get(0);
        assertEquals("Moving", moving.title);
        assertEquals(1, moving.level);
        assertEquals("The left stick moves.", moving.parts.get(0));
        assertEquals("- A list item", moving.parts.get(1));
        ControlsHelp.Table table = (ControlsHelp.Table) moving.parts.get(2);
        assertArrayEquals(new String[] {"Control", "What"}, table.header);
        // The ':---|---:' rule is skipped, which leaves two rows under the header.
        assertEquals(2, table.rows.size());
        assertArrayEquals(new String[] {"A", "B"}, table.rows.get(1));
        // Seven '#' make no heading, so that line joins the paragraph before it.
        assertEquals("After. ####### not a heading", moving.parts.get(3));
    }

    @Test
    void controllersAndPcNotesAreSetApartFromTheCommonSections() {
        List<ControlsHelp.Section> sections = ControlsHelp.parse("## Intro\nHi.\n## Controllers\nAll of them.\n"
                + "### Touch\nThumb rest.\n\nMenu button.\n#### Detail\nDeep.\n### Index\nNo rest.\n"
                + "## On a PC\nStart SteamVR.\n\nNothing else.\n## Moving\n| A | B |\n|---|---|\n| x | y |\n");
        // Detail sits two levels under Controllers, so it is not a type. Controllers' own
        // paragraph, 'All of them.', appears in none of the results.
        assertEquals(List.of("Touch", "Index"), ControlsHelp.controllerTypes(sections));
        assertEquals("Thumb rest. Menu button.", ControlsHelp.differences(sections, 0));
        // Index 2 is past the two types and gives an empty text.
        assertEquals("", ControlsHelp.differences(sections, 2));
        assertEquals(List.of("Start SteamVR.", "Nothing else."), ControlsHelp.pcNotes(sections));
        List<ControlsHelp.Section> common = ControlsHelp.common(sections);
        assertEquals(List.of("Intro", "Moving"), List.of(common.get(0).title, common.get(1).title));
        assertEquals(2, common.size());
    }
}
