/*
 * Builds the one-line disc note from the serial in the buildinfo.json of the extracted folder,
 * naming the version when the serial's prefix is a known one.
 */
package dev.dalreto.vr;

import java.io.File;

/**
 * The disc a game was set up from, read from the buildinfo.json that the extractor writes into the
 * extracted disc's folder: its serial, whose first four letters tell the disc's version.
 */
final class DiscVersion {
    /**
     * Parallel to VERSIONS: the prefix at index i goes with the version at the same index.
     */
    private static final String[] PREFIXES = {"SCUS", "SCES", "SCPS", "SCKA"};
    private static final String[] VERSIONS = {"NTSC-U (US)", "PAL (Europe)", "NTSC-J (Japan)", "NTSC-K (Korea)"};

    private DiscVersion() {
    }

    /** One line naming the disc's serial and version, or null without a serial. */
    static String describe(File extracted) {
        String serial = TexturePacks.jsonString(PcPaths.read(new File(extracted, "buildinfo.json")), "serial").trim();
        if (serial.isEmpty()) {
            return null;
        }
        for (int i = 0; i < PREFIXES.length; i++) {
            // Case is ignored in the match. A serial whose prefix matches none still gets a line,
            // just without a version.
            if (serial.toUpperCase(java.util.Locale.ROOT).startsWith(PREFIXES[i])) {
                return "Set up from your disc " + serial + ", " + VERSIONS[i] + ".";
            }
        }
        return "Set up from your disc " + serial + ".";
    }
}
