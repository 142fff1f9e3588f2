package dev.dalreto.vr;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * User texture packs, per game.
 *
 * Folder layout: {@code <root>/<game>/list.txt} ("id on|off" per line, in
 * playing order: the first line wins on picture conflicts) plus, per pack, its
 * own folder {@code <root>/<game>/<id>/} with pack.txt and texture_replacements.
 * apply() rebuilds {@code custom_assets/<game>/texture_replacements} from the
 * enabled packs and records their signature in texture-packs.txt next to it.
 */
public final class TexturePacks {

    /** Limits on an imported archive: entries, and bytes unpacked. */
    static final int MOST_FILES = 100_000;
    /**
     * 3L << 30 is 3,221,225,472 bytes, the "3 GB" of the import error. The total is counted over
     * all pictures of one archive, not per file.
     */
    static final long MOST_BYTES = 3L << 30;
    /** The pictures folder, inside a pack and in the layer. */
    static final String REPLACEMENTS = "texture_replacements";
    private static final String LIST = "list.txt";
    private static final String ABOUT = "pack.txt";
    private static final String APPLIED = "texture-packs.txt";

    /** One of a game's packs, in playing order, with the name the list shows. */
    public static final class Pack {
        public final String id;
        public final String name;
        public final String author;
        public final String version;
        public final String description;
        public final int pictures;
        public final long bytes;
        /** A timestamp that changes on every import: the part of the layer signature. */
        public final String stamp;
        /** The store ref it came from, or empty. */
        public final String from;
        public boolean on;

        Pack(String id, String name, String author, String version, String description,
             int pictures, long bytes, String stamp, String from, boolean on) {
            this.id = id;
            this.name = name;
            this.author = author;
            this.version = version;
            this.description = description;
            this.pictures = pictures;
            this.bytes = bytes;
            this.stamp = stamp;
            this.from = from;
            this.on = on;
        }

        /** The one line a list shows: "name version by author, N pictures". */
        public String line() {
            StringBuilder b = new StringBuilder(name);
            if (!version.isEmpty()) b.append(' ').append(version);
            if (!author.isEmpty()) b.append(" by ").append(author);
            b.append(", ").append(pictures).append(pictures == 1 ? " picture" : " pictures");
            return b.toString();
        }
    }

    private TexturePacks() {
    }

    /** A game's packs, in order; empty when there is no list yet. */
    public static List<Pack> list(File root, String game) {
        List<Pack> packs = new ArrayList<>();
        // Each line is "id on|off". Lines with fewer than two words or an invalid id are skipped,
        // so the next writeList drops them from the file.
        for (String ln : readLines(new File(gameFolder(root, game), LIST), false)) {
            String[] p = ln.trim().split("\\s+");
            if (p.length < 2 || !validId(p[0])) continue;
            File pack = new File(gameFolder(root, game), p[0]);
            // A listed pack whose picture folder is gone drops out of the list here, and so out of
            // the next rewrite.
            if (!new File(pack, REPLACEMENTS).isDirectory()) continue;
            String[] m = readAbout(new File(pack, ABOUT));
            // The pack.txt fields are name, author, version, description, pictures, bytes, stamp,
            // from; writeAbout in add() must keep this order. With no name the id shows. Any word
            // other than "on" reads as off.
            packs.add(new Pack(p[0], m[0].isEmpty() ? p[0] : m[0], m[1], m[2], m[3],
                    parseInt(m[4]), parseLong(m[5]), m[6], m[7], p[1].equals("on")));
        }
        return packs;
    }

    public static void setOn(File root, String game, String id, boolean on) throws IOException {
        List<Pack> packs = list(root, game);
        // An unknown id changes nothing, but the list is still rewritten.
        for (Pack p : packs) if (p.id.equals(id)) p.on = on;
        writeList(root, game, packs);
    }

    /** Moves a pack {@code step} places in the order; nothing moves past either end. */
    public static void move(File root, String game, String id, int step) throws IOException {
        List<Pack> packs = list(root, game);
        for (int i = 0; i < packs.size(); i++) {
            // Removing first shortens the list, and inserting at i + step then lands right:
            // [a,b,c] with a moved 2 gives [b,c] and then [b,c,a]. A step past either end moves
            // nothing.
            if (packs.get(i).id.equals(id) && i + step >= 0 && i + step < packs.size()) {
                packs.add(i + step, packs.remove(i));
                break;
            }
        }
        writeList(root, game, packs);
    }

    /** Takes a pack out of the list and off the device. */
    public static void remove(File root, String game, String id) throws IOException {
        List<Pack> packs = list(root, game);
        packs.removeIf(p -> p.id.equals(id));
        writeList(root, game, packs);
        // The list is written before the folder goes, so a failed delete leaves only an unlisted
        // folder. The validId check keeps odd ids such as ".." from resolving outside the game
        // folder.
        if (validId(id)) deleteTree(new File(gameFolder(root, game), id));
    }

    /**
     * Replaces {@code oldId} with the new archive {@code in}: imports it, then
     * moves it to the old pack's position, with its on/off setting, and
     * removes the previous version's files. If the new archive cannot be
     * imported the failure propagates and the old pack stays in place.
     */
    public static Pack update(File root, String game, String oldId, InputStream in,
                              String name, ModList.Entry origin) throws IOException {
        // If this throws, neither the list nor the old pack has been touched.
        Pack fresh = add(root, game, in, name, origin);
        List<Pack> packs = list(root, game);
        Pack oldPack = null, newPack = null;
        for (Pack p : packs) {
            if (p.id.equals(oldId)) oldPack = p;
            if (p.id.equals(fresh.id)) newPack = p;
        }
        // add() put the new pack first; if the old one is gone, the new one
        // keeps that spot
        if (oldPack == null || newPack == null) return newPack != null ? newPack : fresh;
        // The new entry leaves first, so indexOf finds the old spot in the shortened list:
        // [new,x,old] becomes [x,old], then [x,new].
        packs.remove(newPack);
        newPack.on = oldPack.on;
        packs.set(packs.indexOf(oldPack), newPack);
        writeList(root, game, packs);
        if (validId(oldId)) deleteTree(new File(gameFolder(root, game), oldId));
        return newPack;
    }

    /**
     * Imports an archive as a pack of {@code game}: every png under a
     * texture_replacements/ folder in it, wherever in the zip that is;
     * pictures under another game's custom_assets folder are ignored.
     * Written to a scratch folder first and moved over only when it reads
     * fine, so a broken download never leaves half a pack.
     */
    public static Pack add(File root, String game, InputStream in, String name) throws IOException {
        return add(root, game, in, name, null);
    }

    /**
     * As above, with {@code origin}: the store facts (name, authors,
     * description) fill what the archive's metadata lacks, the store version
     * wins when it has one, and its ref is written into the pack's pack.txt.
     */
    public static Pack add(File root, String game, InputStream in, String name,
                           ModList.Entry origin) throws IOException {
        File games = gameFolder(root, game);
        if (!games.isDirectory() && !games.mkdirs()) throw new IOException("Cannot make " + games);
        String id = freeId(games, name);
        File dir = new File(games, id);
        File work = new File(games, id + ".partial");
        // Clears a scratch folder left by an earlier interrupted import of the same id.
        deleteTree(work);
        File rep = new File(work, REPLACEMENTS);
        if (!rep.mkdirs()) throw new IOException("Cannot make " + rep);

        int files = 0, pictures = 0;
        long bytes = 0;
        String about = "";
        byte[] buf = new byte[65536];
        try (ZipInputStream zipIn = new ZipInputStream(in)) {
            ZipEntry entry;
            while ((entry = zipIn.getNextEntry()) != null) {
                if (entry.isDirectory()) continue;
                // Only file entries count toward the limit; folders are skipped above.
                if (++files > MOST_FILES)
                    throw new IOException("It has more than " + MOST_FILES + " files: not a texture pack.");
                String path = entry.getName().replace('\\', '/');
                // Only the first metadata.json, at most three path parts deep (e.g.
                // "a/b/metadata.json"), is read. One over 64 KiB reads as empty, so a later one
                // may still be taken.
                if (path.toLowerCase(Locale.ROOT).endsWith("metadata.json")
                        && path.split("/").length <= 3 && about.isEmpty()) {
                    about = readSmall(zipIn, 65536);
                    continue;
                }
                String rel = picturePath(path, game);
                // A skipped entry is left unread; getNextEntry moves past the rest of it.
                if (rel == null) continue;
                // An entry repeating an earlier path overwrites that file.
                File out = new File(rep, rel);
                File dirOf = out.getParentFile();
                if (!dirOf.isDirectory() && !dirOf.mkdirs()) throw new IOException("Cannot make " + dirOf);
                try (OutputStream os = new FileOutputStream(out)) {
                    int n;
                    while ((n = zipIn.read(buf)) > 0) {
                        bytes += n;
                        // Checked after adding, so the archive fails in the middle of the entry
                        // that crosses the limit.
                        if (bytes > MOST_BYTES)
                            throw new IOException("It unpacks to more than 3 GB: not a texture pack.");
                        os.write(buf, 0, n);
                    }
                }
                pictures++;
            }
        } catch (IOException | RuntimeException e) {
            // a failed unpack must not leave a half-written scratch folder
            // lying around
            deleteTree(work);
            // Malformed zips can surface as runtime exceptions. They reach callers as IOException,
            // like every other import failure.
            throw e instanceof IOException ? (IOException) e
                    : new IOException("Not a zip that can be read: " + e.getMessage());
        }
        // An archive holding only metadata, or only another game's pictures, ends here.
        if (pictures == 0) {
            deleteTree(work);
            throw new IOException("No pictures for " + gameName(game) + " in it ("
                    + REPLACEMENTS + "): is it a texture pack for this game?");
        }

        String pName = jsonString(about, "name");
        // "authors" wins over "author". Only string values match, so an array under "authors"
        // falls through to "author".
        String pAuthor = jsonString(about, "authors");
        if (pAuthor.isEmpty()) pAuthor = jsonString(about, "author");
        String pVersion = jsonString(about, "version");
        String pDesc = jsonString(about, "description");
        if (origin != null) {
            // store facts fill what the metadata lacks; the store version wins
            if (pName.isEmpty()) pName = origin.name;
            if (pAuthor.isEmpty()) pAuthor = origin.authors;
            if (!origin.version.isEmpty()) pVersion = origin.version;
            if (pDesc.isEmpty()) pDesc = origin.description;
        }
        if (pName.isEmpty()) pName = baseName(name);
        // A fresh millisecond stamp on every import changes the signature, so re-importing a pack
        // forces apply() to rebuild.
        String stamp = Long.toString(System.currentTimeMillis());
        writeAbout(new File(work, ABOUT), new String[] {clean(pName, 60), clean(pAuthor, 40),
                clean(pVersion, 20), clean(pDesc, 300), Integer.toString(pictures),
                Long.toString(bytes), stamp, origin == null ? "" : clean(origin.ref(), 200)});

        // The scratch folder and its target share a parent, and freeId picked a name with no
        // folder yet.
        if (!work.renameTo(dir)) {
            deleteTree(work);
            throw new IOException("Cannot make " + dir);
        }
        List<Pack> packs = list(root, game);
        // Drops a stale list line that already carried this id from an earlier pack whose folder
        // was gone.
        packs.removeIf(p -> p.id.equals(id));
        Pack made = new Pack(id, clean(pName, 60), "", "", "", pictures, bytes, stamp, "", true);
        packs.add(0, made);      // a fresh import plays first until placed otherwise
        writeList(root, game, packs);
        // Reading the list back returns a Pack filled from the pack.txt just written. The bare one
        // is only a fallback.
        for (Pack p : list(root, game)) if (p.id.equals(id)) return p;
        return made;
    }

    /** A zip entry's picture, {@code texture_replacements}-relative, or null. */
    static String picturePath(String zipEntry, String game) {
        String lower = zipEntry.toLowerCase(Locale.ROOT);
        if (!lower.endsWith(".png")) return null;
        // The last texture_replacements/ in the path is used, so the innermost such folder counts.
        int idx = lower.lastIndexOf(REPLACEMENTS + "/");
        if (idx < 0) return null;
        // pictures nested in another game's folder are that game's pack
        // content, not this game's
        String before = lower.substring(0, idx);
        for (String g : VrOptions.GAMES) {
            // For example, "x/custom_assets/<other game>/texture_replacements/a.png" is skipped
            // when importing for a different game.
            if (!g.equals(game) && before.contains("custom_assets/" + g + "/")) return null;
        }
        // Cut from the original entry name, not the lowercased one, so picture names keep their
        // case.
        String rel = zipEntry.substring(idx + REPLACEMENTS.length() + 1);
        // Absolute paths, drive letters and empty, "." or ".." parts are rejected, so every file
        // written stays under the pack's texture_replacements.
        if (rel.isEmpty() || rel.startsWith("/") || rel.contains(":")) return null;
        for (String seg : rel.split("/")) {
            if (seg.isEmpty() || seg.equals(".") || seg.equals("..")) return null;
        }
        return rel;
    }

    /** The layer signature: "id:stamp" per enabled pack, top of the list first. */
    public static String signature(File root, String game) {
        StringBuilder s = new StringBuilder();
        // Order matters: the same packs in another order give another signature.
        for (Pack p : list(root, game)) if (p.on) s.append(p.id).append(':').append(p.stamp).append('\n');
        return s.toString();
    }

    /** True when the layer folder does not match what is enabled right now. */
    public static boolean changed(File root, String game, File assets) {
        // readAll skips blanks and '#' lines. With nothing enabled and no record yet, both sides
        // are "" and nothing counts as changed.
        return !signature(root, game).equals(readAll(new File(assets(assets, game), APPLIED)));
    }

    /**
     * Rebuilds the layer folder from the enabled packs' pictures, copied in
     * reverse order so the order in the list wins the conflicts, then records
     * the signature the copy matches.
     */
    public static void apply(File root, String game, File assets) throws IOException {
        File target = new File(assets(assets, game), REPLACEMENTS);
        // The old layer is wiped first, so a disabled pack's pictures never linger.
        deleteTree(target);
        List<Pack> order = list(root, game);
        // Bottom of the list is copied first and later copies overwrite. If a and b, listed in
        // that order, both have x.png, b's is copied and then a's replaces it.
        for (int i = order.size() - 1; i >= 0; i--) {
            if (!order.get(i).on) continue;
            copyTree(new File(new File(gameFolder(root, game), order.get(i).id), REPLACEMENTS), target);
        }
        // The signature is written last: an apply cut short leaves the old record, and changed()
        // stays true.
        File recorded = new File(assets(assets, game), APPLIED);
        File dir = recorded.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) throw new IOException("Cannot make " + dir);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(recorded), StandardCharsets.UTF_8)) {
            out.write(signature(root, game));
        }
    }

    /** {@code <root>/<game>}. */
    static File gameFolder(File root, String game) {
        return new File(root, game);
    }

    /** {@code <root>/custom_assets/<game>}: the layer folder. */
    static File assets(File root, String game) {
        return new File(new File(root, "custom_assets"), game);
    }

    /** A pack id: lowercase letters, digits and dashes, up to 48 characters. */
    static boolean validId(String id) {
        // The first character is a letter or digit, up to 48 in all. Scratch folders
        // ("id.partial") never pass, so they are never listed.
        return id.matches("[a-z0-9][a-z0-9-]{0,47}");
    }

    /** An id made out of the archive's name, numbered when already taken. */
    private static String freeId(File games, String name) {
        // For example, "My Pack (HD).zip" becomes "my-pack-hd". Lowercase, runs of other
        // characters become one dash, and edge dashes are stripped.
        String base = baseName(name).toLowerCase(Locale.ROOT).replaceAll("[^a-z0-9]+", "-")
                .replaceAll("^-+|-+$", "");
        if (base.isEmpty()) base = "pack";
        // 40 leaves room for a "-N" suffix within the 48 that validId allows.
        if (base.length() > 40) base = base.substring(0, 40);
        if (!Character.isLetterOrDigit(base.charAt(0))) base = "p" + base;
        String id = base;
        // Taken means a file or folder of that name exists: "pack", then "pack-2", "pack-3".
        for (int n = 2; new File(games, id).exists(); n++) id = base + "-" + n;
        return id;
    }

    private static String baseName(String name) {
        String n = name == null ? "" : name.replace('\\', '/');
        n = n.substring(n.lastIndexOf('/') + 1);
        if (n.toLowerCase(Locale.ROOT).endsWith(".zip")) n = n.substring(0, n.length() - 4);
        return n;
    }

    private static String gameName(String game) {
        // GAMES and GAME_NAMES are parallel arrays, matched by index. An unknown game shows as
        // itself.
        for (int i = 0; i < VrOptions.GAMES.length; i++) if (VrOptions.GAMES[i].equals(game)) return VrOptions.GAME_NAMES[i];
        return game;
    }

    /** Control characters to spaces, trimmed and cropped to {@code max}. */
    static String clean(String s, int max) {
        // Each run of control characters becomes one space, so no field can break the
        // one-line-per-field files.
        String r = s == null ? "" : s.replaceAll("[\\p{Cntrl}]+", " ").trim();
        return r.length() > max ? r.substring(0, max) : r;
    }

    /** One "key" : "value" from metadata.json, escapes undone: enough, nothing more. */
    private static final Pattern JSON_STRING =
            Pattern.compile("\"((?:[^\"\\\\]|\\\\.)*)\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"");

    static String jsonString(String json, String wanted) {
        Matcher m = JSON_STRING.matcher(json);
        while (m.find()) {
            if (m.group(1).equals(wanted)) {
                return m.group(2).replace("\\\"", "\"").replace("\\n", " ")
                        .replace("\\/", "/").replace("\\\\", "\\");
            }
        }
        return "";
    }

    private static String readSmall(InputStream in, int max) throws IOException {
        ByteArrayOutputStream bo = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            // Oversized input reads as empty rather than cut short. The unread rest is skipped by
            // the zip stream.
            if (bo.size() + n > max) return "";
            bo.write(buf, 0, n);
        }
        return new String(bo.toByteArray(), StandardCharsets.UTF_8);
    }

    private static void writeList(File root, String game, List<Pack> packs) throws IOException {
        File games = gameFolder(root, game);
        if (!games.isDirectory() && !games.mkdirs()) throw new IOException("Cannot make " + games);
        try (Writer out = new OutputStreamWriter(new FileOutputStream(new File(games, LIST)),
                StandardCharsets.UTF_8)) {
            // The header starts with '#', so readLines drops it on the way back.
            out.write("# Jak and Daxter Quest VR texture packs for " + game
                    + ", in order (the first wins): id on|off\n");
            for (Pack p : packs) out.write(p.id + " " + (p.on ? "on" : "off") + "\n");
        }
    }

    private static void writeAbout(File file, String[] lines) throws IOException {
        try (Writer out = new OutputStreamWriter(new FileOutputStream(file), StandardCharsets.UTF_8)) {
            // A stray newline would shift every later field in readAbout, so it is flattened.
            for (String l : lines) out.write(l.replace('\n', ' ') + "\n");
        }
    }

    private static String[] readAbout(File file) {
        List<String> lines = readLines(file, true);
        String[] r = new String[8];
        // A missing or short pack.txt fills the rest with "", and the numbers then parse as 0.
        for (int i = 0; i < r.length; i++) r[i] = i < lines.size() ? lines.get(i) : "";
        return r;
    }

    /** Lines of a small text file, comments out unless kept; missing and broken read as empty. */
    private static List<String> readLines(File file, boolean keepComments) {
        List<String> lines = new ArrayList<>();
        if (!file.isFile()) return lines;
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file),
                StandardCharsets.UTF_8))) {
            String ln;
            while ((ln = in.readLine()) != null) if (keepComments || !ln.startsWith("#")) lines.add(ln);
        } catch (IOException broken) {
            // All or nothing: a read that fails midway yields no lines at all.
            lines.clear();
        }
        return lines;
    }

    /** Lines without the comments nor the blanks: the part of a text file worth comparing. */
    private static String readAll(File file) {
        StringBuilder s = new StringBuilder();
        for (String ln : readLines(file, false)) if (!ln.isEmpty()) s.append(ln).append('\n');
        return s.toString();
    }

    private static int parseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static long parseLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0L;
        }
    }

    /** Copies a folder tree into another, overwriting files of the same name. */
    static void copyTree(File from, File to) throws IOException {
        if (!from.isDirectory()) return;
        if (!to.isDirectory() && !to.mkdirs()) throw new IOException("Cannot make " + to);
        File[] kids = from.listFiles();
        // listFiles gives null on an I/O error, and then nothing is copied.
        if (kids == null) return;
        byte[] buf = new byte[65536];
        for (File kid : kids) {
            File dst = new File(to, kid.getName());
            if (kid.isDirectory()) {
                copyTree(kid, dst);
                continue;
            }
            try (InputStream is = new FileInputStream(kid); OutputStream os = new FileOutputStream(dst)) {
                for (int n; (n = is.read(buf)) > 0; ) os.write(buf, 0, n);
            }
        }
    }

    /** A recursive wipe, and quiet about what was not there. */
    static void deleteTree(File dir) {
        // a symlink dies as itself: never follow one into whatever it points
        // at, files of some other folder included
        if (!Files.isSymbolicLink(dir.toPath())) {
            // A missing path gives null here and a failed delete below, and nothing is reported.
            File[] kids = dir.listFiles();
            if (kids != null) for (File kid : kids) deleteTree(kid);
        }
        dir.delete();
    }
}
