/*
 * Checks GitHub's latest release for a newer launcher, downloads its zip with a size cap and a
 * SHA-256 check, and installs it by starting a cmd script that copies the release in after this
 * process ends. check and download each run on their own thread, guarded by STATE.busy, and pass
 * what they find through STATE's volatile fields, which install reads later. The redraw callback
 * runs when each thread ends. The calls must come in order: download does nothing until check has
 * set a tag, and install refuses until STATE.ready is set. Settings, the last check time, the
 * ready tag and the status text are stored in the Prefs store named "updates", and lastInstall
 * reads back and consumes the script's log.
 */
package dev.dalreto.vr;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Keeps the PC launcher up to date from its GitHub releases. A running launcher cannot
 * replace its own files, so an update leaves a script that waits for the launcher to
 * end, copies the download over the launcher's folder, and opens the launcher again.
 * The user's set-up, saves and settings are kept.
 */
final class PcUpdater {
    /**
     * Six hours in milliseconds: 6 × 60 × 60 × 1000 = 21,600,000. The 1000L makes the product a
     * long.
     */
    private static final long CHECK_INTERVAL = 6 * 60 * 60 * 1000L;
    /**
     * Caps the number of entries unpack accepts, directories included.
     */
    private static final int MOST_FILES = 100000;
    /**
     * Top-level folders the script mirrors one at a time with Robocopy /MIR, so a file removed
     * from one of these folders in a release is removed from the install too.
     */
    static final String[] FOLDERS = {"app", "runtime", "game", "texts"};

    /** Whether the updater may use the network. */
    static volatile boolean network = true;

    /** The download, readable from the screen's thread and from the work's. */
    static final class State {
        volatile boolean busy;
        /**
         * -1 means no download is running; download sets it to 0 at the start and back to -1 in
         * its finally block.
         */
        volatile int percent = -1;
        volatile String tag;
        volatile String url;
        volatile String digest;
        /**
         * Byte length the release lists for the zip; download rejects a stream longer than this,
         * and a final count that differs from it.
         */
        volatile long size;
        /**
         * True once a zip for tag has been downloaded and hash-checked; install refuses to run
         * while it is false.
         */
        volatile boolean ready;
    }

    /**
     * One shared instance that the worker threads write and the screen thread reads, which is why
     * every field is volatile.
     */
    static final State STATE = new State();

    private PcUpdater() {
    }

    private static Prefs prefs(PcPaths paths) {
        return new Prefs(paths.prefs("updates"));
    }

    static boolean automatic(PcPaths paths) {
        return prefs(paths).getBoolean("automatic", true);
    }

    static void setAutomatic(PcPaths paths, boolean value) {
        prefs(paths).putBoolean("automatic", value);
    }

    static String status(PcPaths paths) {
        return prefs(paths).getString("status", "Not checked yet.");
    }

    private static void status(PcPaths paths, String value) {
        prefs(paths).putString("status", value);
    }

    private static File zip(PcPaths paths) {
        return new File(paths.updates(), "release.zip");
    }

    /** Checks for an update, now or six hours after the last check. */
    static void maybeCheck(PcPaths paths, Runnable redraw) {
        long now = System.currentTimeMillis();
        long last = prefs(paths).getLong("last_check", 0L);
        if (!network || !automatic(paths)) {
            return;
        }
        // A last check in the future, as after the clock is set back, counts as due, so a wrong
        // timestamp cannot block checks. With last five hours ago nothing happens; at six hours
        // check runs.
        if (last > now || now - last >= CHECK_INTERVAL) {
            check(paths, redraw);
        }
    }

    /** Asks GitHub whether a newer release exists, and says so; offline it says nothing. */
    static void check(PcPaths paths, Runnable redraw) {
        if (!network || STATE.busy) {
            return;
        }
        // Set before the thread starts, so a second check or a download started meanwhile returns
        // at once; the finally block clears it.
        STATE.busy = true;
        status(paths, "Checking for updates...");
        new Thread(() -> {
            try {
                // Recorded before the request, so a failed check still counts toward the interval;
                // the catch block then moves it back to retry sooner.
                prefs(paths).putLong("last_check", System.currentTimeMillis());
                // fetch caps the answer at 1,048,576 bytes.
                byte[] body = fetch(UpdatePolicy.LATEST, 1024 * 1024);
                Map<String, Object> release = Json.object(new String(body, StandardCharsets.UTF_8));
                String tag = Json.string(release, "tag_name", "");
                String asset = UpdatePolicy.pcAsset(tag);
                // Drafts, prereleases and tags for which pcAsset gives null are refused before any
                // asset is looked at.
                if (Boolean.TRUE.equals(release.get("draft")) || Boolean.TRUE.equals(release.get("prerelease"))
                        || asset == null) {
                    throw new IOException("the latest release (" + tag + ") is not one this launcher installs");
                }
                Map<String, Object> chosen = null;
                List<Object> assets = Json.array(release.get("assets"));
                // Scans every asset for the expected name, and treats a second match as an error
                // rather than letting the later one win. A null assets list leaves chosen null.
                for (int i = 0; assets != null && i < assets.size(); i++) {
                    Map<String, Object> entry = Json.object(assets.get(i));
                    if (entry != null && asset.equals(Json.string(entry, "name", ""))) {
                        if (chosen != null) {
                            throw new IOException("the release has two " + asset);
                        }
                        chosen = entry;
                    }
                }
                // The version test comes before the missing-asset test, so a release that is not
                // newer reports up to date even when it has no PC zip.
                if (!UpdatePolicy.newer(tag, PcBuild.VERSION)) {
                    STATE.tag = null;
                    status(paths, "Up to date: " + PcBuild.VERSION + " is the latest release.");
                    return;
                }
                if (chosen == null) {
                    throw new IOException("the release " + tag + " has no " + asset + " for the PC yet");
                }
                String url = Json.string(chosen, "browser_download_url", "");
                String digest = Json.string(chosen, "digest", "");
                long size;
                try {
                    // size comes back as a string, and a value that does not parse becomes 0,
                    // which the next test rejects.
                    size = Long.parseLong(Json.string(chosen, "size", "0"));
                } catch (NumberFormatException bad) {
                    size = 0;
                }
                if (!UpdatePolicy.digest(digest) || !UpdatePolicy.allowedUrl(url) || size <= 0
                        || size > UpdatePolicy.MAX_PC_ZIP) {
                    throw new IOException("the release's zip has no checksum to check it by");
                }
                // A zip from an earlier session is reused only when the stored ready tag equals
                // this tag and the file's length equals size; otherwise download must run again.
                STATE.ready = tag.equals(prefs(paths).getString("ready", "")) && zip(paths).length() == size;
                STATE.url = url;
                STATE.digest = digest;
                STATE.size = size;
                STATE.tag = tag;
                // substring(1) drops the tag's first character and size / 1000000 rounds down, so
                // tag v2.1 with 123,456,789 bytes reads "Version 2.1 is available (123 MB)".
                status(paths,
                        "Version " + tag.substring(1) + " is available (" + (size / 1000000)
                                + " MB). Your set-up, saves and settings are kept.");
            } catch (NotFound never) {
                // A 404 from open lands here, so a repository with no releases gets a plain
                // message and last_check is not moved back.
                status(paths, "No release is published yet. You have " + PcBuild.VERSION + ".");
            } catch (Exception bad) {
                // Try again in fifteen minutes rather than after the full interval.
                prefs(paths).putLong("last_check", System.currentTimeMillis() - CHECK_INTERVAL + 15 * 60 * 1000L);
                // The rewound last_check is now − 21,600,000 + 900,000 ms, so in maybeCheck now −
                // last reaches the interval fifteen minutes from now.
                status(paths, "Could not check for updates (" + bad.getMessage()
                        + "). The game still plays.");
            } finally {
                // Runs on every path, including the early up-to-date return inside the try.
                STATE.busy = false;
                redraw.run();
            }
        }, "update-check").start();
    }

    /** Downloads the release the check found, and keeps it only if its checksum says so. */
    static void download(PcPaths paths, Runnable redraw) {
        // Read once into locals that the worker thread captures, so the thread uses these values
        // rather than rereading STATE.
        String tag = STATE.tag;
        String url = STATE.url;
        String digest = STATE.digest;
        long size = STATE.size;
        // tag is null until a check has found a newer release, so a download before any check does
        // nothing.
        if (!network || STATE.busy || tag == null) {
            return;
        }
        STATE.busy = true;
        STATE.percent = 0;
        status(paths, "Downloading " + tag.substring(1) + "...");
        new Thread(() -> {
            File updates = paths.updates();
            File part = new File(updates, "download.part");
            File wanted = zip(paths);
            try {
                if (!updates.isDirectory() && !updates.mkdirs()) {
                    throw new IOException("no room for the download");
                }
                // Removes any earlier release.zip first, so a failed download leaves no zip under
                // that name.
                wanted.delete();
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                long got = 0;
                // open follows redirects, checks each address against the allowed ones, and
                // returns only on HTTP 200.
                HttpURLConnection connection = open(url);
                try (InputStream in = connection.getInputStream();
                     FileOutputStream out = new FileOutputStream(part)) {
                    byte[] buffer = new byte[65536];
                    for (int read = in.read(buffer); read != -1; read = in.read(buffer)) {
                        got += read;
                        // Stops as soon as the byte count passes the listed size, instead of
                        // writing the rest to disk.
                        if (got > size) {
                            throw new IOException("the download is larger than the release says");
                        }
                        out.write(buffer, 0, read);
                        sha.update(buffer, 0, read);
                        // 50,000,000 of 200,000,000 bytes gives 100 × 50,000,000 / 200,000,000 =
                        // 25; the multiplication is done in long because got is long.
                        STATE.percent = (int) (100 * got / size);
                    }
                    // Forces the bytes to disk before the hash is compared and the file renamed.
                    out.getFD().sync();
                } finally {
                    connection.disconnect();
                }
                // The listed digest must equal "sha256:" plus 64 hex characters, with case
                // ignored. A short stream fails the size test even when its hash matches.
                if (got != size || !digest.equalsIgnoreCase("sha256:" + hex(sha.digest()))) {
                    throw new IOException("the download does not match the release's checksum");
                }
                // The .part file becomes release.zip only after both checks pass, so install never
                // finds a partial or unchecked file under that name.
                if (!part.renameTo(wanted)) {
                    throw new IOException("cannot keep the download");
                }
                // Stored so a later check can set ready again without downloading, provided the
                // file's length still matches.
                prefs(paths).putString("ready", tag);
                STATE.ready = true;
                status(paths, "Version " + tag.substring(1)
                        + " is downloaded and checked. Install closes the launcher, puts it in place and opens it again; your set-up, saves and settings are kept.");
            } catch (Exception bad) {
                status(paths, "Update not installed: " + bad.getMessage()
                        + ". This version is unchanged.");
            } finally {
                // After a successful rename the .part file is gone and this delete does nothing;
                // after a failure it removes the partial data.
                part.delete();
                STATE.percent = -1;
                STATE.busy = false;
                redraw.run();
            }
        }, "update-download").start();
    }

    /**
     * Puts the downloaded release over the install and opens the launcher again, or
     * returns why it will not. Null means the update script is running.
     */
    static String install(PcPaths paths, boolean relaunch) {
        File wanted = zip(paths);
        // Both are needed: ready can be left set while the file itself has since been removed.
        if (!STATE.ready || !wanted.isFile()) {
            return "Download the update first.";
        }
        File staging = new File(paths.updates(), "new");
        try {
            if (STATE.digest != null) {
                // Check the download again: it may have changed since it was checked.
                MessageDigest sha = MessageDigest.getInstance("SHA-256");
                try (InputStream stream = Files.newInputStream(wanted.toPath())) {
                    byte[] block = new byte[65536];
                    for (int count = stream.read(block); count != -1; count = stream.read(block)) {
                        sha.update(block, 0, count);
                    }
                }
                // On a mismatch the file is deleted and ready is cleared, so install refuses until
                // the zip is downloaded again.
                if (!STATE.digest.equalsIgnoreCase("sha256:" + hex(sha.digest()))) {
                    wanted.delete();
                    STATE.ready = false;
                    return "The download changed since it was checked: download it again.";
                }
            }
            // Staging is emptied and recreated each time, so files from an earlier attempt cannot
            // mix into this one.
            PcPaths.deleteRecursively(staging);
            staging.mkdirs();
            unpack(wanted, staging);
            File tree = staging;
            // When the archive holds a single folder, the release is inside it.
            if (!new File(tree, PcPaths.EXE).isFile()) {
                File[] children = tree.listFiles();
                // The code descends only when there is exactly one child and it is a folder;
                // otherwise tree stays at staging and the next test decides.
                if (children != null && children.length == 1 && children[0].isDirectory()) {
                    tree = children[0];
                }
            }
            // The release must have the launcher's executable and an app folder at its top;
            // anything else leaves the install untouched.
            if (!new File(tree, PcPaths.EXE).isFile()
                    || !new File(tree, "app").isDirectory()) {
                return "The download is not this launcher's release. This version is unchanged.";
            }
            String reason = writable(paths.install);
            if (reason != null) {
                return reason;
            }
            // The script sets NEW and LOG to paths under updates(), and cmd would expand a % in
            // them, so that folder is refused the way writable refuses a % in the install folder.
            if (paths.updates().getPath().contains("%")) {
                return "The launcher's data folder (" + paths.home + ") has a % in its name. Unzip the "
                        + "release over " + paths.install + " yourself (the release page has it).";
            }
            // null is returned only after the script has started; the script copies nothing until
            // this process's PID is gone from the task list.
            runScript(writeScript(paths, tree, ProcessHandle.current().pid(), relaunch));
            status(paths, "Installing " + STATE.tag + "...");
            return null;
        } catch (IOException | NoSuchAlgorithmException bad) {
            return "Update not installed: " + bad.getMessage() + ". This version is unchanged.";
        }
    }

    /**
     * Whether the launcher's folder can take a write, or why not. A % in the folder's
     * name would upset the script, so that case also points to unzipping by hand.
     */
    private static String writable(File dir) {
        String manual = "Unzip the release over " + dir + " yourself (the release page has it).";
        if (dir.getPath().contains("%")) {
            return "The launcher's folder has a % in its name. " + manual;
        }
        // Tests by writing and then deleting a one-byte probe file; an IOException in either step
        // counts as not writable.
        File probe = new File(dir, ".update-probe");
        try {
            Files.write(probe.toPath(), new byte[]{1});
            Files.delete(probe.toPath());
            return null;
        } catch (IOException refused) {
            return "The launcher's folder cannot be written. " + manual;
        }
    }

    /**
     * Runs a hand-off script through cmd.exe, by its full path under %SystemRoot% when
     * that exists, with the script's folder as the working folder.
     */
    static Process runScript(File file) throws IOException {
        // Prefers cmd.exe by its full path under SystemRoot, so a cmd.exe elsewhere on the search
        // path is not picked first. It falls back to the bare name when the variable is unset or
        // the file is missing.
        String env = System.getenv("SystemRoot");
        File shell = env == null ? null : new File(env, "System32\\cmd.exe");
        // /d skips cmd's AutoRun commands and /c runs the script, then exits. ".\" with the
        // script's folder as the working folder runs this exact file. Output is discarded, so the
        // script's own log is the only record.
        return new ProcessBuilder(shell != null && shell.isFile() ? shell.getPath() : "cmd.exe",
                "/d", "/c", ".\\" + file.getName())
                .directory(file.getParentFile())
                .redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD)
                .start();
    }

    /** Writes the hand-off script, without running it. */
    static File writeScript(PcPaths paths, File source, long launcherPid, boolean relaunch)
            throws IOException {
        File script = new File(paths.updates(), "apply.cmd");
        File log = new File(paths.updates(), "apply.log");
        StringBuilder hand = new StringBuilder();
        hand.append("@echo off\r\n");
        // Lines end in CRLF for cmd, and code page 65001 matches the UTF-8 bytes this method
        // writes, so paths with non-ASCII characters come through intact.
        hand.append("chcp 65001 >nul\r\n");
        hand.append("title Updating Jak and Daxter VR\r\n");
        // Quoting the whole name=value keeps spaces inside paths and keeps a trailing space out of
        // the value.
        hand.append("set \"NEW=").append(source.getAbsolutePath()).append("\"\r\n");
        hand.append("set \"DEST=").append(paths.install.getAbsolutePath()).append("\"\r\n");
        hand.append("set \"LOG=").append(log.getAbsolutePath()).append("\"\r\n");
        hand.append("set \"PID=").append(launcherPid).append("\"\r\n");
        // Every tool below runs by its full path in System32, never by bare name, so
        // nothing in the working folder is run in its place.
        hand.append("set \"SYS=%SystemRoot%\\System32\"\r\n");
        // Say in words what the window is doing, so it does not read as a freeze.
        hand.append("echo Updating Jak and Daxter VR: the launcher opens again when it is done.\r\n");
        // The single > starts a fresh log for this run; every later line appends with >>.
        hand.append("echo update into \"%DEST%\"> \"%LOG%\"\r\n");
        // Wait until the launcher's process has ended.
        hand.append(":wait\r\n");
        // tasklist lists this PID while the process lives, and findstr looks for the PID with a
        // space on each side, so PID 12 does not match 123. While the PID is found, ping -n 2
        // waits about one second and the loop repeats.
        hand.append("\"%SYS%\\tasklist.exe\" /FI \"PID eq %PID%\" /NH 2>nul"
                + " | \"%SYS%\\findstr.exe\" /C:\" %PID% \" >nul && (\"%SYS%\\PING.EXE\" -n 2 127.0.0.1 >nul & goto wait)\r\n");
        for (String folder : FOLDERS) {
            hand.append("if exist \"%NEW%\\").append(folder).append("\" (\r\n");
            hand.append("  \"%SYS%\\Robocopy.exe\" \"%NEW%\\").append(folder)
                    .append("\" \"%DEST%\\").append(folder)
                    .append("\" /MIR /R:10 /W:1 /NP /NFL /NDL >> \"%LOG%\"\r\n");
            // Robocopy exit codes 0 to 7 mean success, with or without copies; "errorlevel 8" is
            // true for 8 and above, which mean failure.
            hand.append("  if errorlevel 8 goto failed\r\n");
            hand.append(")\r\n");
        }
        // The folders are mirrored first, then the remaining files are copied
        // without mirroring, so files already in the install are kept.
        hand.append("\"%SYS%\\Robocopy.exe\" \"%NEW%\" \"%DEST%\" /R:10 /W:1 /NP /NFL /NDL >> \"%LOG%\"\r\n");
        hand.append("if errorlevel 8 goto failed\r\n");
        hand.append("echo done >> \"%LOG%\"\r\n");
        // The launcher starts again after success and also after failure, so either way the user
        // gets it back.
        if (relaunch) {
            hand.append("start \"\" \"%DEST%\\").append(PcPaths.EXE).append("\"\r\n");
        }
        // The staging folder is removed only on success; after a failure it stays, along with the
        // log.
        hand.append("rmdir /s /q \"%NEW%\"\r\n");
        hand.append("exit /b 0\r\n");
        hand.append(":failed\r\n");
        hand.append("echo the update stopped part way: unzip the release over \"%DEST%\" yourself>> \"%LOG%\"\r\n");
        if (relaunch) {
            hand.append("start \"\" \"%DEST%\\").append(PcPaths.EXE).append("\"\r\n");
        }
        hand.append("exit /b 1\r\n");
        paths.updates().mkdirs();
        Files.write(script.toPath(), hand.toString().getBytes(StandardCharsets.UTF_8));
        return script;
    }

    /** The words left by the last installation, or "" when there were none. */
    static String lastInstall(PcPaths paths) {
        // Reading the log consumes it: the log and release.zip are both deleted, so the message is
        // shown once.
        File log = new File(paths.updates(), "apply.log");
        if (!log.isFile()) {
            return "";
        }
        String said = PcPaths.read(log);
        log.delete();
        zip(paths).delete();
        // The script writes done only after every copy succeeds, and the log's first line means
        // done follows a newline. A log without it means the script stopped part way.
        return said.contains("\ndone") || said.startsWith("done") ? ""
                : "The last update did not finish: unzip the release over " + paths.install
                + " yourself (the release page has it).";
    }

    /**
     * Unpacks into dest, and only inside it: a path in the archive that climbs out is
     * refused.
     */
    private static void unpack(File zip, File dest) throws IOException {
        int seen = 0;
        byte[] block = new byte[65536];
        try (ZipInputStream stream = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry entry = stream.getNextEntry(); entry != null; entry = stream.getNextEntry()) {
                // inside is checked on the joined target before anything is written, so an entry
                // such as ../x stops the whole unpack.
                File target = new File(dest, entry.getName());
                if (!PcPaths.inside(target, dest)) {
                    throw new IOException("a path in the download leaves its folder");
                }
                // The count includes directory entries, so the 100,001st entry stops the unpack.
                if (++seen > MOST_FILES) {
                    throw new IOException("the download has too many files");
                }
                if (entry.isDirectory()) {
                    target.mkdirs();
                    continue;
                }
                // Parent folders are made for each file, because a zip need not list directory
                // entries before their files.
                target.getParentFile().mkdirs();
                try (OutputStream out = Files.newOutputStream(target.toPath())) {
                    // ZipInputStream.read returns -1 at the end of the current entry, so this loop
                    // copies just that entry's bytes.
                    for (int read = stream.read(block); read > 0; read = stream.read(block)) {
                        out.write(block, 0, read);
                    }
                }
            }
        }
    }

    /** A release the repository does not have. */
    private static final class NotFound extends IOException {
        /**
         * Thrown by open on HTTP 404, so that check can tell a missing release apart from other
         * failures.
         */
        NotFound() {
            super("not found");
        }
    }

    /**
     * Opens a GitHub address, following at most six redirects, each checked against
     * the allowed addresses.
     */
    private static HttpURLConnection open(String target) throws IOException {
        String url = target;
        // At most six requests are made, and each address, redirected ones included, must pass
        // allowedUrl before it is opened.
        for (int hops = 0; hops < 6; hops++) {
            if (!UpdatePolicy.allowedUrl(url)) {
                throw new IOException("an address outside GitHub");
            }
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(20000);
            connection.setReadTimeout(20000);
            // Redirects are handled by this loop, so each new address is checked before it is
            // opened.
            connection.setInstanceFollowRedirects(false);
            connection.setRequestProperty("User-Agent", "DalreToVR-pc-updater/" + PcBuild.VERSION);
            connection.setRequestProperty("Accept", "application/vnd.github+json");
            int code = connection.getResponseCode();
            if (code >= 300 && code < 400) {
                String next = connection.getHeaderField("Location");
                connection.disconnect();
                if (next == null) {
                    throw new IOException("a redirect to nowhere");
                }
                url = new URL(new URL(url), next).toString();
                continue;
            }
            if (code == HttpURLConnection.HTTP_NOT_FOUND) {
                connection.disconnect();
                throw new NotFound();
            }
            if (code != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("GitHub answered " + code);
            }
            // Returned open; the caller reads from it and must disconnect it.
            return connection;
        }
        throw new IOException("too many redirects");
    }

    /**
     * Reads the whole body into memory and refuses it once it would pass cap bytes; the connection
     * is disconnected on every path.
     */
    private static byte[] fetch(String url, int cap) throws IOException {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream();
             ByteArrayOutputStream body = new ByteArrayOutputStream()) {
            byte[] block = new byte[16384];
            for (int read = in.read(block); read != -1; read = in.read(block)) {
                // Checked before the write, so a cap of 1,048,576 allows exactly that many bytes
                // and fails on one more.
                if (body.size() + read > cap) {
                    throw new IOException("GitHub's answer is too large");
                }
                body.write(block, 0, read);
            }
            return body.toByteArray();
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Two lowercase hex characters per byte: b & 0xff turns byte -1 into 255, which prints as ff.
     * A 32-byte SHA-256 gives 64 characters, and Locale.ROOT keeps the digits ASCII.
     */
    static String hex(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return sb.toString();
    }
}
