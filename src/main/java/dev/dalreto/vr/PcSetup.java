package dev.dalreto.vr;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Sets a game up by running the release's extractor on the player's disc
 * image (or on the disc extracted before), after copying this version's game
 * sources and texture packs into the data folder. Each run is logged into
 * the logs folder.
 */
final class PcSetup {

    /** Live progress of the set-up, for the UI. */
    static final class State {
        volatile boolean running;
        volatile String game;
        volatile int percent = -1;       // -1 = indeterminate
        volatile String phase = "";      // what is happening
        volatile String line = "";       // the extractor's latest words
        volatile String failure;
        /** The running extractor, so that it can be stopped. */
        volatile Process process;
        volatile boolean stopped;
    }

    static final State STATE = new State();

    enum Status { NONE, READY, OUTDATED }

    private PcSetup() { }

    /** NONE = never set up; OUTDATED = built from other sources or with
     *  changed texture packs; READY otherwise. */
    static Status status(PcPaths paths, String game) {
        // Both the mark and the compiled iso folder must exist; either alone means NONE.
        boolean built = paths.readyMark(game).isFile()
                && new File(paths.compiled(game), "iso").isDirectory();
        if (!built) {
            return Status.NONE;
        }
        boolean outdated = newSources(paths, game)
                || TexturePacks.changed(paths.texturePacks(), game, paths.data());
        return outdated ? Status.OUTDATED : Status.READY;
    }

    /** The template's game-code.txt: an "id" line, a "data" line and "same"
     *  lines listing the versions whose builds count as current. */
    static final class GameCode {
        final String id;
        final String data;
        final List<String> same;

        GameCode(String text) {
            String id = "", data = "";
            List<String> same = new ArrayList<>();
            for (String raw : text.split("\\R")) {
                String[] parts = raw.trim().split("\\s+");
                // Blank and one-word lines are skipped; a repeated "id" or "data" keeps the last
                // value, while "same" lines add up.
                if (parts.length < 2) {
                    continue;
                }
                if (parts[0].equals("id")) {
                    id = parts[1];
                } else if (parts[0].equals("data")) {
                    data = parts[1];
                } else if (parts[0].equals("same")) {
                    for (int i = 1; i < parts.length; i++) {
                        same.add(parts[i]);
                    }
                }
            }
            this.id = id;
            this.data = data;
            this.same = same;
        }
    }

    static GameCode gameCode(PcPaths paths) {
        return new GameCode(PcPaths.read(new File(paths.template(), "game-code.txt")));
    }

    /** The first line of the ready mark: the version that built the game. */
    static String builtBy(PcPaths paths, String game) {
        // An empty or missing mark gives "".
        return PcPaths.read(paths.readyMark(game)).split("\\R", 2)[0].trim();
    }

    static boolean newSources(PcPaths paths, String game) {
        String mark = PcPaths.read(paths.readyMark(game));
        String builtBy = mark.split("\\R", 2)[0].trim();
        // Marks written by this version always start with PcBuild.VERSION, so only marks from other
        // versions are compared below.
        if (PcBuild.VERSION.equals(builtBy)) {
            return false;
        }
        GameCode code = gameCode(paths);
        if (code.id.isEmpty()) {
            return true;                       // nothing to compare against
        }
        // The mark's first line is a single token and is skipped by GameCode, so only its "id" and
        // "data" lines are read.
        GameCode at = new GameCode(mark);
        if (!at.id.isEmpty()) {
            return !at.id.equals(code.id) || !at.data.equals(code.data);
        }
        // A mark without an id: only versions listed as "same" count as current.
        return !code.same.contains(builtBy);
    }

    static String readyMark(PcPaths paths) {
        GameCode code = gameCode(paths);
        // Without an id in the template, the mark is just the version line.
        return code.id.isEmpty() ? PcBuild.VERSION
                : PcBuild.VERSION + "\nid " + code.id + "\ndata " + code.data + "\n";
    }

    /** Runs the set-up on a background thread, from the disc image or, when
     *  disc is null, from the disc extracted before. */
    static void start(PcPaths paths, String game, File disc, Runnable refresh) {
        // A second call while a set-up runs does nothing.
        if (STATE.running) {
            return;
        }
        STATE.running = true;
        STATE.game = game;
        STATE.percent = -1;
        STATE.phase = disc != null ? "Reading your disc" : "Building the game again with this version";
        STATE.line = "";
        STATE.failure = null;
        STATE.stopped = false;
        new Thread(() -> {
            try {
                run(paths, game, disc, refresh);
            } catch (Exception e) {
                STATE.failure = STATE.stopped ? "Stopped. It starts again from the beginning next time."
                        : e.getMessage();
            } finally {
                STATE.process = null;
                STATE.running = false;
                refresh.run();
            }
        }, "setup-" + game).start();
    }

    /** Kills the running extractor and its child processes. */
    static void stop() {
        STATE.stopped = true;
        Process process = STATE.process;
        if (process != null) {
            // Children are killed first, while the extractor is still alive to list them; killing
            // the parent first could leave them running unlisted.
            process.descendants().forEach(ProcessHandle::destroyForcibly);
            process.destroyForcibly();
        }
    }

    private static final Pattern PERCENT = Pattern.compile("\\[\\s*(\\d{1,3})%\\]");

    private static void run(PcPaths paths, String game, File disc, Runnable refresh)
            throws IOException, InterruptedException {
        if (!paths.extractor().isFile()) {
            throw new IOException("The release's game\\extractor.exe is missing: unzip the release again.");
        }
        if (disc == null && !paths.extracted(game).isDirectory()) {
            throw new IOException("The disc extracted before is gone: set the game up from your disc image again.");
        }
        refreshSources(paths);
        STATE.phase = "Putting your texture packs in";
        refresh.run();
        // Texture packs are applied on every run, not only when the sources change.
        TexturePacks.apply(paths.texturePacks(), game, paths.data());
        paths.logs.mkdirs();
        // The timestamp keeps earlier logs; two runs within the same second would share a file.
        String at = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
        File log = new File(paths.logs, "setup-" + game + "-" + at + ".log");
        List<String> command = new ArrayList<>();
        command.add(paths.extractor().getPath());
        command.add("-g");
        command.add(game);
        // -e reads a disc image, -f the folder extracted before.
        if (disc != null) {
            command.add("-e");
        } else {
            command.add("-f");
        }
        command.add("-d");
        command.add("-c");
        command.add("--proj-path");
        command.add(paths.data().getPath());
        command.add(disc != null ? disc.getPath() : paths.extracted(game).getPath());

        // The ready mark is removed before the extractor starts, so a run that fails or is stopped
        // leaves the game at NONE rather than at a stale READY.
        Files.deleteIfExists(paths.readyMark(game).toPath());
        ProcessBuilder builder = new ProcessBuilder(command)
                .directory(paths.gameFolder())
                .redirectErrorStream(true);
        // The extractor sees only the variables from paths.environment(), none inherited from this
        // process.
        builder.environment().clear();
        builder.environment().putAll(paths.environment());
        int status;
        // Auto-flush writes each line to the log as it arrives, so the log is complete up to a
        // kill.
        try (PrintWriter out = new PrintWriter(new FileOutputStream(log), true,
                StandardCharsets.UTF_8)) {
            out.println("Jak and Daxter VR " + PcBuild.VERSION + ": set-up of " + game);
            out.println(String.join(" ", command));
            Process process = builder.start();
            // Set only after the process starts; a stop() before this sets the flag, and the run
            // is then reported as stopped once the extractor ends.
            STATE.process = process;
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                    process.getInputStream(), StandardCharsets.UTF_8))) {
                String raw;
                while ((raw = reader.readLine()) != null) {
                    out.println(raw);
                    // Colour escape codes are stripped only for matching and display; the log
                    // keeps the raw line.
                    String clean = raw.replaceAll("\u001B\\[[0-9;]*m", "").trim();
                    if (clean.isEmpty()) {
                        continue;
                    }
                    Matcher m = PERCENT.matcher(clean);
                    if (m.find()) {
                        STATE.phase = "Building the game";
                        // The pattern accepts up to three digits, so "[999%]" is capped to 100; "[
                        // 42%]" gives 42.
                        STATE.percent = Math.min(100, Integer.parseInt(m.group(1)));
                    } else if (clean.toLowerCase().contains("decompil")) {
                        STATE.phase = "Decompiling the disc's code and art";
                    } else if (clean.toLowerCase().contains("extract")) {
                        STATE.phase = "Extracting your disc";
                    }
                    // A line of 200 characters shows as its first 160 plus "...".
                    STATE.line = clean.length() > 160 ? clean.substring(0, 160) + "..." : clean;
                    refresh.run();
                }
            }
            // Reached only after the output ends, which happens when the extractor exits or is
            // killed.
            status = process.waitFor();
            out.println("exit " + status);
        }
        // Stopping is checked before the exit status because a forcibly killed extractor exits
        // non-zero; start() then swaps this message for the "Stopped" one.
        if (STATE.stopped) {
            throw new IOException("Stopped.");
        }
        if (status != 0) {
            throw new IOException("The set-up stopped (" + status + "): " + STATE.line
                    + " The whole of it is in " + log + ". Is the disc image "
                    + VrOptions.GAME_NAMES[index(game)] + "?");
        }
        Files.write(paths.readyMark(game).toPath(), readyMark(paths).getBytes(StandardCharsets.UTF_8));
    }

    /** Copies this version's game sources from the release's template over
     *  the data folder, replacing the template's parts; done once per version. */
    private static void refreshSources(PcPaths paths) throws IOException {
        File marker = new File(paths.data(), "sources-version.txt");
        // The marker is written only after every part is copied, so an interrupted copy is redone
        // on the next run.
        if (PcBuild.VERSION.equals(PcPaths.read(marker).trim())) {
            return;
        }
        if (!paths.template().isDirectory()) {
            throw new IOException("The release's game\\data folder is missing: unzip the release again.");
        }
        STATE.phase = "Copying this version's game sources";
        paths.data().mkdirs();
        for (String part : PcPaths.TEMPLATE_PARTS) {
            File from = new File(paths.template(), part);
            File to = new File(paths.data(), part);
            // Each part is deleted first so files dropped from the template do not linger; a part
            // absent from the template ends up deleted.
            PcPaths.deleteRecursively(to);
            if (from.isDirectory()) {
                copyTree(from, to);
            }
        }
        Files.write(marker.toPath(), PcBuild.VERSION.getBytes(StandardCharsets.UTF_8));
    }

    private static void copyTree(File from, File to) throws IOException {
        if (!to.isDirectory() && !to.mkdirs()) {
            throw new IOException("cannot make " + to);
        }
        File[] entries = from.listFiles();
        // An unreadable folder is copied as an empty one.
        if (entries == null) {
            return;
        }
        for (File entry : entries) {
            File dest = new File(to, entry.getName());
            if (entry.isDirectory()) {
                copyTree(entry, dest);
            } else {
                Files.copy(entry.toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Forget that one game was set up, to put it through set-up again. */
    static void remove(PcPaths paths, String game) {
        PcPaths.deleteRecursively(paths.extracted(game));
        PcPaths.deleteRecursively(paths.compiled(game));
        PcPaths.deleteRecursively(new File(paths.data(), "decompiler_out/" + game));
        paths.readyMark(game).delete();
    }

    static int index(String game) {
        for (int i = 0; i < VrOptions.GAMES.length; i++) {
            if (VrOptions.GAMES[i].equals(game)) {
                return i;
            }
        }
        // An unknown game falls back to the first game's index.
        return 0;
    }
}
