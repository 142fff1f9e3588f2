package dev.dalreto.vr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * The modding page's lists: the project's own list (jakquestvr) and the
 * community's own list (jakmods, jakmods.dev).
 *
 * A mod is never added from a list directly. Its file is downloaded from GitHub
 * only, its size and SHA-256 are checked against the list, and a partial or wrong
 * file is deleted.
 */
public final class ModList {

    /**
     * The declaration order is the page's order: texture packs, then Quest packages, then
     * flat-screen mods.
     */
    public enum Kind {
        TEXTURE_PACK, QUEST_PACKAGE,
        FLAT_SCREEN
    }

    public static final class Entry {
        public final String source; // "jakquestvr" or "jakmods"
        public final String key;
        public final String name;
        public final String description;
        public final String authors;
        public final String version;
        public final String published;
        public final String page;   // an https page about the mod
        public final String url;    // the file, "" when there is none to add
        public final String sha256; // of the file, "" when the list names none
        public final long size;
        public final Kind kind;
        public final java.util.List<String> games; // empty = every game
        public final String why;    // why it cannot be added here, null when it can

        Entry(String source, String key, String name, String description, String authors, String version,
                String published, String page, String url, String sha256, long size, Kind kind,
                java.util.List<String> games, String why) {
            this.source = source;
            this.key = key;
            this.name = name;
            this.description = description;
            this.authors = authors;
            this.version = version;
            this.published = published;
            this.page = page;
            this.url = url;
            this.sha256 = sha256;
            this.size = size;
            this.kind = kind;
            this.games = games;
            this.why = why;
        }

        /** "source:key", naming the mod within one list. */
        public String ref() { return source + ":" + key; }

        /**
         * FLAT_SCREEN falls to the default.
         */
        public String kindLabel() {
            switch (kind) {
                case TEXTURE_PACK: return "Texture pack";
                case QUEST_PACKAGE: return "Mod package for the Quest";
                default: return "Flat screen only";
            }
        }

        /** "name version by authors", one line, what the row shows first. */
        public String line() {
            StringBuilder s = new StringBuilder(name);
            if (!version.isEmpty()) s.append(' ').append(version);
            if (!authors.isEmpty()) s.append(" by ").append(authors);
            return s.toString();
        }

        /** Says whose list the entry came from. */
        public String from() {
            // Any source other than SOURCE_OURS is named as jakmods.dev.
            return SOURCE_OURS.equals(source) ? "From this project's list" : "From jakmods.dev";
        }

        /** Applies to every game when it lists none. */
        public boolean forGame(String gameName) { return games.isEmpty() || games.contains(gameName); }

        /**
         * Why adding it here is impossible, null when it can be added. A Quest
         * package cannot be added unless Quest packages are.
         */
        public String whyNot(boolean questPackagesAdded) {
            // A reason set while reading the list outranks the Quest rule.
            if (why != null) return why;
            if (kind == Kind.QUEST_PACKAGE && !questPackagesAdded)
                return "A mod package built for the Quest: add it in the Quest's launcher.";
            return null;
        }
    }

    /** The project's own list. */
    public static final String OURS =
            "https://raw.githubusercontent.com/example-user/JakAndDaxter-Quest-VR/main/mods/mods.json";

    /** The page a person reads the project's own list on. */
    public static final String OURS_PAGE =
            "https://github.com/example-user/JakAndDaxter-Quest-VR/blob/main/docs/MODS.md";

    /** The community's own list. */
    public static final String COMMUNITY = "https://jakmods.dev/mods.json";

    public static final String COMMUNITY_SITE = "https://jakmods.dev";

    static final String SOURCE_OURS = "jakquestvr";
    static final String SOURCE_COMMUNITY = "jakmods";

    /** The most bytes a list may have. */
    private static final int MOST_LIST = 16_777_216;
    /** The most entries read from one list; the rest are left out. */
    private static final int MOST_ENTRIES = 5_000;
    /** The largest file downloaded; a larger one is refused, not stored. */
    public static final long MOST_FILE = 2_147_483_648L;

    public final java.util.List<Entry> entries;
    /** What could not be read, said in the page instead of showing nothing. */
    public final java.util.List<String> problems;
    /** Unix millis of when the lists were read. */
    public final long readAt;

    private ModList(java.util.List<Entry> entries, java.util.List<String> problems, long readAt) {
        // Read-only views, so callers cannot change the lists.
        this.entries = java.util.Collections.unmodifiableList(entries);
        this.problems = java.util.Collections.unmodifiableList(problems);
        this.readAt = readAt;
    }

    /** The mods that apply to one game, in the order the page shows them. */
    public java.util.List<Entry> forGame(String gameName) {
        java.util.List<Entry> applying = new java.util.ArrayList<Entry>();
        // A fresh list is built on each call; the entries in it are shared.
        for (Entry entry : entries) if (entry.forGame(gameName)) applying.add(entry);
        return applying;
    }

    /** The mod a row of the page refers to, or null when it is not in the lists. */
    public Entry find(String ref) {
        if (ref == null || ref.isEmpty()) return null;
        // Refs are compared whole, and the first match in sorted order wins. This matters when a
        // texture pack and a mod in one list share a key.
        for (Entry entry : entries) if (entry.ref().equals(ref)) return entry;
        return null;
    }

    /**
     * The listed entry when its list has a newer version than the one given and it
     * can be added, otherwise null.
     */
    public Entry newer(String ref, String version) {
        Entry entry = find(ref);
        // Only an entry that can be added and has a version is compared, and only against a
        // non-empty version.
        if (entry == null || entry.why != null || entry.version.isEmpty()
                || version == null || version.isEmpty()) return null;
        return compareVersions(entry.version, version) > 0 ? entry : null;
    }

    /**
     * Reads both lists: the fresh copy when it reads, otherwise the copy kept from
     * before. Every list read fresh is kept on disk for that.
     */
    public static ModList fetch(File cacheDir, String userAgent) {
        // When the cache folder cannot be made, neither list is fetched, and the page shows only
        // this problem.
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs()) {
            java.util.List<String> problems = new java.util.ArrayList<String>();
            problems.add("The mod lists could not be kept (" + cacheDir + ").");
            return new ModList(new java.util.ArrayList<Entry>(), problems, System.currentTimeMillis());
        }
        java.util.List<Entry> entries = new java.util.ArrayList<Entry>();
        java.util.List<String> problems = new java.util.ArrayList<String>();
        // Each list is independent: one being down does not take the other's mods off the page.
        readOne(entries, problems, SOURCE_OURS, OURS, new File(cacheDir, "jakquestvr-mods.json"),
                userAgent, "This project's mod list");
        readOne(entries, problems, SOURCE_COMMUNITY, COMMUNITY, new File(cacheDir, "jakmods-mods.json"),
                userAgent, "jakmods.dev's mod list");
        // Mods that can be added first, then by kind, then by name.
        entries.sort(new java.util.Comparator<Entry>() {
            public int compare(Entry a, Entry b) {
                // Entries that can be added (why is null) sort before the rest.
                int byWhy = Integer.compare(a.why == null ? 0 : 1, b.why == null ? 0 : 1);
                if (byWhy != 0) return byWhy;
                // Kinds sort in the enum's declaration order, so reordering Kind reorders the
                // page.
                int byKind = a.kind.compareTo(b.kind);
                return byKind != 0 ? byKind : a.name.compareToIgnoreCase(b.name);
            }
        });
        return new ModList(entries, problems, System.currentTimeMillis());
    }

    /** Reads one list into the page or says why it could not. */
    private static void readOne(java.util.List<Entry> entries, java.util.List<String> problems,
            String source, String url, File copy, String userAgent, String what) {
        try {
            byte[] json = get(url, userAgent, MOST_LIST);
            // Parsed before the copy is written, so a list that does not read never replaces a
            // good copy on disk.
            java.util.List<Entry> read = read(source, new String(json, StandardCharsets.UTF_8));
            // Kept so the list can still be shown when it cannot be read later. Written beside it
            // first, so a write that fails midway leaves the copy from before whole.
            File fresh = new File(copy.getPath() + ".new");
            java.nio.file.Files.write(fresh.toPath(), json);
            java.nio.file.Files.move(fresh.toPath(), copy.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            // Added only after the copy is written. If writing fails, the fresh entries are left
            // out and the copy from before is read instead.
            entries.addAll(read);
        } catch (IOException | RuntimeException err) {
            // Some exceptions have no message; their description is shown instead.
            String why = err.getMessage() == null ? err.toString() : err.getMessage();
            boolean onPage = false;
            if (copy.isFile()) {
                try {
                    java.util.List<Entry> before = read(source,
                            new String(java.nio.file.Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));
                    entries.addAll(before);
                    problems.add(what + " could not be read now (" + why + "): the copy from before is shown.");
                    onPage = true;
                } catch (IOException | RuntimeException ignored) {
                    // The copy from before is unreadable too: the problem below says so.
                }
            }
            if (!onPage) problems.add(what + " could not be read (" + why + ").");
        }
    }

    static java.util.List<Entry> read(String source, String json) {
        Map<String, Object> root = Json.object(json);
        // A list of another major format is refused rather than read wrongly.
        String schema = Json.string(root, "schemaVersion", "");
        // A missing schemaVersion reads as "" and is refused like any other format. "1.0" and
        // "1.12" are both read.
        if (!schema.startsWith("1.")) {
            throw new IllegalArgumentException("a list of another format (" + clean(schema, 20) + ")");
        }
        java.util.List<Entry> found = new java.util.ArrayList<Entry>();
        addAll(found, source, Json.object(root.get("texturePacks")), true);
        addAll(found, source, Json.object(root.get("mods")), false);
        return found;
    }

    private static void addAll(java.util.List<Entry> found, String source, Map<String, Object> bucket, boolean texturePacks) {
        if (bucket == null) return;
        for (Map.Entry<String, Object> mod : bucket.entrySet()) {
            Map<String, Object> fields = Json.object(mod.getValue());
            if (fields == null) continue;
            // The cap counts both buckets of one list together, texture packs first, since found
            // is shared. Values that are not objects are skipped and not counted.
            if (found.size() >= MOST_ENTRIES) return;
            found.add(entry(source, clean(mod.getKey(), 80), fields, texturePacks));
        }
    }

    private static Entry entry(String source, String key, Map<String, Object> fields, boolean texturePacks) {
        String name = clean(Json.string(fields, "displayName", key), 80);
        String description = clean(Json.string(fields, "description", ""), 600);
        String authors = clean(String.join(", ", strings(fields.get("authors"))), 120);
        // authors may be an array of names or a single string. The array wins when it gives any.
        if (authors.isEmpty()) authors = clean(Json.string(fields, "authors", ""), 120);

        // Only the game names this launcher knows.
        java.util.List<String> games = new java.util.ArrayList<String>();
        for (String game : strings(fields.get("supportedGames")))
            for (String known : VrOptions.GAMES) if (known.equals(game)) games.add(game);
        // A supportedGames list that names nothing this launcher knows would otherwise
        // leave the mod showing for every game: empty means all of them, so "none" is said instead.
        if (games.isEmpty() && !strings(fields.get("supportedGames")).isEmpty()) games.add("none");

        String page = "";
        for (String link : new String[] { "websiteUrl", "externalLink" }) {
            String value = Json.string(fields, link, "");
            // websiteUrl is preferred over externalLink. Only an https address under 400
            // characters is taken.
            if (page.isEmpty() && value.startsWith("https://") && value.length() < 400) page = value;
        }
        if (page.isEmpty()) {
            page = SOURCE_OURS.equals(source)
                    ? OURS_PAGE : COMMUNITY_SITE;
        }

        // The release itself: the list's newest one (its own order is not relied on).
        Map<String, Object> release = null;
        String version = "";
        java.util.List<?> versions = Json.array(fields.get("versions"));
        if (versions != null) {
            for (Object item : versions) {
                Map<String, Object> candidate = Json.object(item);
                if (candidate == null) continue;
                String candidateVersion = Json.string(candidate, "version", "");
                // The first object is taken even with an empty version. A later one replaces it
                // only when strictly newer, so among equal versions the first listed stays.
                if (release == null || compareVersions(candidateVersion, version) > 0) {
                    release = candidate;
                    version = candidateVersion;
                }
            }
        }
        Map<String, Object> assets = release == null ? null : Json.object(release.get("assets"));

        String url = "";
        Kind kind;
        String why = null;
        if (texturePacks) {
            kind = Kind.TEXTURE_PACK;
            url = asset(assets, "any", "texture-pack", "windows", "linux", "macos"); // the first of these present
            if (url.isEmpty() && release != null) url = Json.string(release, "downloadUrl", "");
        } else if (SOURCE_OURS.equals(source) && !asset(assets, "quest").isEmpty()) {
            kind = Kind.QUEST_PACKAGE;
            url = asset(assets, "quest");
        } else {
            kind = Kind.FLAT_SCREEN;
            why = "Made for a flat screen: one of OpenGOAL's own mods, a whole game of its own (its own program and code), so it cannot run in VR here. Play it with the OpenGOAL launcher.";
        }

        if (why == null) {
            // A flat-screen entry already has its reason, so these apply only to texture packs and
            // Quest packages.
            if (release == null || url.isEmpty()) why = "Its list has no file to add yet.";
            else if (!allowedFile(url)) why = "Its file is not on GitHub: download it from its page, then add it from the file.";
        }

        String sha256 = release == null ? "" : Json.string(release, "sha256", "").toLowerCase(java.util.Locale.ROOT);
        // A hash that is not 64 hex digits after lowercasing is dropped, which leaves that file
        // with no hash check.
        if (!sha256.matches("[0-9a-f]{64}")) sha256 = "";
        long size = release == null ? 0 : number(release.get("size"));
        String published = release == null ? "" : clean(Json.string(release, "publishedDate", ""), 40);

        // The newest release is chosen on the full version text. Only the stored version is cut to
        // 30 characters.
        return new Entry(source, key, name, description, authors, clean(version, 30), published, page, url, sha256, size, kind,
                java.util.Collections.unmodifiableList(games), why);
    }

    /** The first of the given asset names that is present, "" when none is. */
    private static String asset(Map<String, Object> assets, String... names) {
        if (assets == null) return "";
        for (String name : names) {
            String url = Json.string(assets, name, "");
            if (!url.isEmpty()) return url;
        }
        return "";
    }

    private static java.util.List<String> strings(Object json) {
        java.util.List<String> out = new java.util.ArrayList<String>();
        java.util.List<?> items = Json.array(json);
        if (items != null) {
            for (Object item : items) {
                // At most 50 strings are kept, each cut to 60 characters. Items that are not
                // strings are skipped.
                if (item instanceof String && out.size() < 50) out.add(clean((String) item, 60));
            }
        }
        return out;
    }

    private static long number(Object json) {
        // Only an exact whole BigDecimal that fits a long is read; anything else is 0.
        if (!(json instanceof java.math.BigDecimal)) return 0;
        try {
            // longValueExact refuses a fraction or a value outside the long range, and that reads
            // as 0.
            return ((java.math.BigDecimal) json).longValueExact();
        } catch (ArithmeticException whole) {
            return 0;
        }
    }

    /** Control characters become spaces; the text is trimmed and cut to max characters. */
    static String clean(String text, int max) {
        // Each run of control characters, newlines included, becomes one space.
        String s = text == null ? "" : text.replaceAll("[\\p{Cntrl}]+", " ").trim();
        return s.length() > max ? s.substring(0, max) : s;
    }

    /** Numeric-aware and tolerant of a leading "v"; missing parts count as 0. */
    public static int compareVersions(String a, String b) {
        // Example: "v1.10" against "1.9" splits into [1, 10] and [1, 9], and 10 > 9 gives 1. "1.0"
        // against "1" pads the shorter one with "0" and gives 0.
        String[] left = strip(a).split("[.+-]");
        String[] right = strip(b).split("[.+-]");
        for (int i = 0; i < Math.max(left.length, right.length); i++) {
            String x = i < left.length ? left[i] : "0";
            String y = i < right.length ? right[i] : "0";
            // Parts of up to 18 digits fit a long and compare as numbers. Any other part compares
            // as text, so "beta" < "rc".
            int cmp = x.matches("\\d{1,18}") && y.matches("\\d{1,18}")
                    ? Long.compare(Long.parseLong(x), Long.parseLong(y))
                    : x.compareTo(y);
            // The result is always -1, 0 or 1.
            if (cmp != 0) return cmp < 0 ? -1 : 1;
        }
        return 0;
    }

    private static String strip(String version) {
        String s = version == null ? "" : version.trim();
        // Only one leading v or V is removed.
        return s.startsWith("v") || s.startsWith("V") ? s.substring(1) : s;
    }

    /** A list is read from these two places and from no other one. */
    static boolean allowedList(String url) {
        return OURS.equals(url) || COMMUNITY.equals(url);
    }

    /** A file is read over https from GitHub's own hosts and from no others. */
    static boolean allowedFile(String url) {
        try {
            URI uri = new URI(url);
            String host = uri.getHost();
            // Hosts must match exactly, so a subdomain or any other host is refused. An explicit
            // port other than 443, or any user info, is refused too.
            return "https".equals(uri.getScheme()) && uri.getUserInfo() == null
                    && (uri.getPort() == -1 || uri.getPort() == 443)
                    && ("github.com".equals(host)
                    || "objects.githubusercontent.com".equals(host)
                    || "release-assets.githubusercontent.com".equals(host)
                    || "raw.githubusercontent.com".equals(host));
        } catch (Exception malformed) {
            // A malformed or null address is not allowed.
            return false;
        }
    }

    private static HttpURLConnection open(String url, String userAgent) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Timeouts are in milliseconds: 20 s to connect, and 30 s for each read to get data.
        connection.setConnectTimeout(20_000);
        connection.setReadTimeout(30_000);
        // Redirects followed by hand: each target answers to the host checks too.
        connection.setInstanceFollowRedirects(false);
        connection.setRequestProperty("User-Agent", userAgent);
        return connection;
    }

    /** Reads a list, following up to a few redirects, no larger than most bytes, from allowed hosts only. */
    private static byte[] get(String url, String userAgent, int most) throws IOException {
        // Six requests in all: the first, plus up to five redirects.
        for (int hop = 0; hop < 6; hop++) {
            // The first request must be one of the two list addresses. A redirect may then lead to
            // a GitHub file host or back to a list address, and every hop is checked again before
            // it is opened.
            if (hop == 0 ? !allowedList(url) : !allowedFile(url) && !allowedList(url))
                throw new IOException("an address this launcher does not read from");
            HttpURLConnection connection = open(url, userAgent);
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String to = connection.getHeaderField("Location");
                    if (to == null) throw new IOException("a redirect to nowhere");
                    // A relative Location is resolved against the address just asked, so "/x" from
                    // raw.githubusercontent.com stays on that host and still meets the check
                    // above.
                    url = new URL(new URL(url), to).toString();
                    continue;
                }
                if (status != 200) throw new IOException("the server answered " + status);
                try (InputStream in = connection.getInputStream();
                     ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    byte[] chunk = new byte[65_536];
                    for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
                        // The limit is checked before each write, so at most MOST_LIST bytes are
                        // held. A list of exactly 16,777,216 bytes still reads.
                        if (out.size() + n > most) throw new IOException("the list is too large");
                        out.write(chunk, 0, n);
                    }
                    return out.toByteArray();
                }
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    /**
     * Downloads an entry's file into partialsDir, hashing it as it arrives, and
     * confirms it against the list. A file whose size or SHA-256 is not the list's
     * is deleted, not offered.
     */
    public static File download(Entry entry, String userAgent, File partialsDir) throws IOException {
        if (entry.why != null || entry.url.isEmpty())
            throw new IOException(entry.why == null ? "Nothing to add." : entry.why);
        if (!partialsDir.isDirectory() && !partialsDir.mkdirs())
            throw new IOException("Cannot make " + partialsDir);
        // Every download uses this one name in partialsDir, so a second download replaces the file
        // of the first.
        File partial = new File(partialsDir, "download.partial");
        String url = entry.url;
        for (int hop = 0; hop < 6; hop++) {
            if (!allowedFile(url)) throw new IOException("its file is not on GitHub");
            HttpURLConnection connection = open(url, userAgent);
            try {
                int status = connection.getResponseCode();
                if (status >= 300 && status < 400) {
                    String to = connection.getHeaderField("Location");
                    if (to == null) throw new IOException("a redirect to nowhere");
                    url = new URL(new URL(url), to).toString();
                    continue;
                }
                if (status != 200) throw new IOException("GitHub answered " + status);
                // A server that sends no length gives -1 here and passes; the count while reading
                // still stops it.
                if (connection.getContentLengthLong() > MOST_FILE)
                    throw new IOException("its file is larger than 2 GB");
                java.security.MessageDigest hasher = sha256();
                long received = 0;
                try (InputStream in = connection.getInputStream();
                     java.io.FileOutputStream out = new java.io.FileOutputStream(partial)) {
                    byte[] chunk = new byte[65_536];
                    for (int n = in.read(chunk); n != -1; n = in.read(chunk)) {
                        received += n;
                        // Counted as the bytes arrive, so the limit holds whatever the header
                        // said, and the file never grows past 2,147,483,648 bytes.
                        if (received > MOST_FILE) throw new IOException("its file is larger than 2 GB");
                        hasher.update(chunk, 0, n);
                        out.write(chunk, 0, n);
                    }
                }
                // A size of 0 in the list means none was given, and this check is skipped.
                // Likewise an empty sha256 skips the hash check below.
                if (entry.size > 0 && received != entry.size)
                    throw new IOException(entry.name + "'s file is not the size its list gives: not added.");
                if (!entry.sha256.isEmpty() && !hex(hasher.digest()).equals(entry.sha256))
                    throw new IOException(entry.name + "'s file is not the one its list names (its SHA-256): not added.");
                return partial;
            } catch (IOException failure) {
                // Any failure, including a wrong size or hash, removes the partial file. If it
                // cannot be deleted now, it is deleted when the program exits.
                if (partial.isFile() && !partial.delete()) partial.deleteOnExit();
                throw failure;
            } finally {
                connection.disconnect();
            }
        }
        throw new IOException("too many redirects");
    }

    private static java.security.MessageDigest sha256() throws IOException {
        try {
            return java.security.MessageDigest.getInstance("SHA-256");
        } catch (java.security.NoSuchAlgorithmException impossible) {
            throw new IOException("no SHA-256 here");
        }
    }

    private static String hex(byte[] digest) {
        StringBuilder out = new StringBuilder();
        // The output is lowercase, which is why the list's hash was lowercased before comparing.
        for (byte b : digest) out.append(String.format(java.util.Locale.ROOT, "%02x", b));
        return out.toString();
    }
}
