/*
 * Turns Markdown text into a flat list of sections in reading order, each holding its paragraphs
 * and tables, then reads the controls layout back out of that list. parse is the only method that
 * builds sections. controllerTypes, differences, pcNotes and common each walk the parsed list
 * again and judge nesting by heading level alone, because the list itself is never nested. A
 * subsection of Controllers is any later section deeper than it, up to the next section at its
 * level or above.
 */
package dev.dalreto.vr;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads the release's Markdown texts (controls.md, credits.md) into sections of paragraphs and
 * tables. controls.md keeps a layout: a "Controllers" section whose subsections are the controller
 * types, an "On a PC" section of notes, and the sections common to every controller.
 */
final class ControlsHelp {
    static final String CONTROLLERS = "Controllers";
    static final String PC = "On a PC";

    /** A heading and what follows it: paragraphs (String) and tables (Table), in order. */
    static final class Section {
        final String title;
        final int level;
        /**
         * Holds StringBuilders while parse runs. Once parse returns, it holds only Strings and
         * Tables.
         */
        final List<Object> parts = new ArrayList<>();

        Section(String title, int level) {
            this.title = title;
            this.level = level;
        }
    }

    /** A Markdown table: its first row, then the rows under the rule. */
    static final class Table {
        final String[] header;
        final List<String[]> rows = new ArrayList<>();

        Table(String[] header) {
            this.header = header;
        }
    }

    private ControlsHelp() {}

    /**
     * Reads line by line, keeping the open section, paragraph and table. A paragraph or table
     * stays open and takes the following lines until a line of another kind closes it.
     */
    static List<Section> parse(String markdown) {
        List<Section> sections = new ArrayList<>();
        Section section = null;
        StringBuilder paragraph = null;
        Table table = null;
        for (String raw : markdown.split("\\R")) {
            String line = raw.trim();
            // Counts the leading '#'. A heading needs one to six of them followed by a space, so
            // '#Title' and a line of seven '#' stay plain text.
            int level = 0;
            while (level < line.length() && line.charAt(level) == '#') level++;
            boolean heading = level >= 1 && level <= 6 && line.length() > level && line.charAt(level) == ' ';
            // A line that ends a paragraph or a table ends it here; lines before the first heading
            // belong to no section and are left out.
            if (heading || line.isEmpty() || line.startsWith("|") || line.startsWith("- ") || line.startsWith("* ")) {
                // A list item starts a paragraph of its own, but a plain line right after it joins
                // that item's paragraph.
                paragraph = null;
            }
            // Any line that does not start with a bar closes the table, blank lines included. The
            // next bar line then opens a new table, and its first row becomes the header.
            if (!line.startsWith("|")) table = null;
            if (heading) {
                section = new Section(line.substring(level).trim(), level);
                sections.add(section);
            } else if (section == null || line.isEmpty()) {
                continue;
            } else if (line.startsWith("|")) {
                String[] cells = cells(line);
                if (table == null) {
                    table = new Table(cells);
                    section.parts.add(table);
                } else if (!line.matches("\\|[\\s|:-]*")) {
                    // The |---| rule under the header is skipped.
                    table.rows.add(cells);
                }
            } else if (paragraph == null) {
                paragraph = new StringBuilder(line);
                section.parts.add(paragraph);
            } else {
                // Lines of one paragraph are joined with a single space, so 'The left' and 'stick
                // moves.' become 'The left stick moves.'
                paragraph.append(' ').append(line);
            }
        }
        // Paragraphs are built in place and turned into text once every line is read.
        for (Section each : sections) {
            each.parts.replaceAll(part -> part instanceof StringBuilder ? part.toString() : part);
        }
        return sections;
    }

    private static String[] cells(String line) {
        // Drops the leading bar and at most one trailing bar. The -1 limit keeps empty cells, so
        // '|a||' gives 'a' and ''.
        String inner = line.substring(1);
        if (inner.endsWith("|")) inner = inner.substring(0, inner.length() - 1);
        String[] cells = inner.split("\\|", -1);
        for (int i = 0; i < cells.length; i++) cells[i] = cells[i].trim();
        return cells;
    }

    /** The titles of the Controllers section's subsections, one level down. */
    static List<String> controllerTypes(List<Section> sections) {
        List<String> names = new ArrayList<>();
        for (Section type : types(sections)) names.add(type.title);
        return names;
    }

    /** Controller type i's paragraphs as one text; "" when there is no such type. */
    static String differences(List<Section> sections, int i) {
        List<Section> types = types(sections);
        // An index outside the types gives an empty text instead of throwing. Tables of the
        // subsection are left out.
        return i < 0 || i >= types.size() ? "" : String.join(" ", paragraphs(types.get(i)));
    }

    /** The paragraphs of the On a PC section. */
    static List<String> pcNotes(List<Section> sections) {
        List<String> notes = new ArrayList<>();
        // Takes the paragraphs, but not the tables, of every section titled exactly PC, at any
        // level.
        for (Section section : sections) if (section.title.equals(PC)) notes.addAll(paragraphs(section));
        return notes;
    }

    /** Every section but Controllers, its subsections and On a PC, in order. */
    static List<Section> common(List<Section> sections) {
        List<Section> common = new ArrayList<>();
        int inside = 0; // the Controllers section's level while its subsections go on, else 0
        for (Section section : sections) {
            // Trace: Intro(2) is kept. Controllers(2) sets inside to 2 and is left out. Touch(3)
            // and Detail(4) are skipped. On a PC(2) resets inside and is left out by its title.
            // Moving(2) is kept.
            if (inside > 0 && section.level > inside) continue;
            inside = section.title.equals(CONTROLLERS) ? section.level : 0;
            if (inside == 0 && !section.title.equals(PC)) common.add(section);
        }
        return common;
    }

    private static List<Section> types(List<Section> sections) {
        List<Section> types = new ArrayList<>();
        int inside = 0;
        for (Section section : sections) {
            if (inside > 0 && section.level > inside) {
                // Only the level right under Controllers counts as a type. A deeper section, such
                // as a level-4 Detail under a level-3 type, is neither a type nor a common
                // section.
                if (section.level == inside + 1) types.add(section);
                continue;
            }
            inside = section.title.equals(CONTROLLERS) ? section.level : 0;
        }
        return types;
    }

    private static List<String> paragraphs(Section section) {
        List<String> texts = new ArrayList<>();
        // Keeps only String parts, so it gives the paragraphs only after parse has turned every
        // StringBuilder into a String.
        for (Object part : section.parts) if (part instanceof String) texts.add((String) part);
        return texts;
    }
}
