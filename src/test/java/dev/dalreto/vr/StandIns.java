/*
 * Sets up what the tests run against: a copy of the project's stubs/game and texts folders as an
 * install with its own home and logs, and a separate hosts process serving files from
 * target/test-site. It also offers a way to run the launcher as its own JVM and small builders for
 * zips and disc images. The hosts process is static and shared; it starts at most once per run and
 * is ended by a shutdown hook, so tests share SITE and clear the parts they use. await is the
 * polling loop the tests use to wait for background work.
 */
package dev.dalreto.vr;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** The tests' side of the stand-ins: an install laid out as the start command lays it out, and the hosts stand-in. */
final class StandIns {
    /**
     * Relative paths such as stubs/ and target/ are taken from the working directory, so the tests
     * expect to run from the project root.
     */
    static final File ROOT = new File(System.getProperty("user.dir"));
    /** What the hosts stand-in serves while the tests run. */
    static final File SITE = new File(ROOT, "target/test-site");
    /**
     * Null until the first hosts() call; hosts() is synchronized, so two tests cannot start it
     * twice.
     */
    private static Process hosts;

    private StandIns() {
    }

    /** An install (game/ from stubs/game, texts/) with its own home and logs, all under dir. */
    static PcPaths install(File dir) throws IOException {
        File install = new File(dir, "install");
        copy(new File(ROOT, "stubs/game").toPath(), new File(install, "game").toPath());
        copy(new File(ROOT, "texts").toPath(), new File(install, "texts").toPath());
        return new PcPaths(install, new File(dir, "home"), new File(dir, "logs"));
    }

    /**
     * Files.walk lists a folder before its contents, so each folder exists before its files are
     * copied in; COPY_ATTRIBUTES keeps the files' modified times.
     */
    static void copy(Path from, Path to) throws IOException {
        Files.createDirectories(to.getParent());
        try (Stream<Path> all = Files.walk(from)) {
            // The cast turns the stream into an Iterable so the loop body can throw IOException,
            // which a forEach lambda could not.
            for (Path each : (Iterable<Path>) all::iterator) {
                Files.copy(each, to.resolve(from.relativize(each).toString()), StandardCopyOption.COPY_ATTRIBUTES,
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /** Starts the hosts stand-in once for the whole run, serving SITE; the JVM's settings (pom.xml) reach it. */
    static synchronized void hosts() throws IOException {
        // Later calls return at once, so SITE is wiped only on the run's first call.
        if (hosts != null) return;
        PcPaths.deleteRecursively(SITE);
        SITE.mkdirs();
        // The stub is a single Java source file run directly by the java launcher, given the
        // folder to serve and a work folder under target.
        hosts = new ProcessBuilder(java(), "stubs/hosts/HostsStub.java", SITE.getPath(), "target/hosts-stub")
                .directory(ROOT).redirectErrorStream(true).start();
        Runtime.getRuntime().addShutdownHook(new Thread(hosts::destroy));
        BufferedReader said = new BufferedReader(new InputStreamReader(hosts.getInputStream(), StandardCharsets.UTF_8));
        StringBuilder all = new StringBuilder();
        // Lines are read until the stub prints ready. Anything before that is kept so the
        // exception can show it, and an end of output with no ready means the process exited.
        for (String line = said.readLine(); line != null; line = said.readLine()) {
            if (line.equals("ready")) return;
            all.append(line).append('\n');
        }
        throw new IOException("the hosts stand-in did not start: " + all);
    }

    /** A file the hosts stand-in serves at https://host/path. */
    static void serve(String host, String path, byte[] content) throws IOException {
        // An empty host, as the tests pass, puts the file straight under SITE.
        File file = new File(new File(SITE, host), path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content);
    }

    static String java() {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    /** Runs the launcher as its own program, with the folders of paths; its output, then "exit N". */
    static String launch(PcPaths paths, String... args) throws Exception {
        return launch(paths, List.of(), args);
    }

    /** As above, with options for its JVM. */
    static String launch(PcPaths paths, List<String> options, String... args) throws Exception {
        List<String> command = new ArrayList<>(List.of(java()));
        command.addAll(options);
        command.addAll(List.of("-cp", new File(ROOT, "target/classes").getPath(), "dev.dalreto.vr.PcLauncher"));
        command.addAll(List.of(args));
        ProcessBuilder builder = new ProcessBuilder(command).redirectErrorStream(true);
        // The three JAKQUESTVR_ variables hand the launcher the install, home and logs folders of
        // paths.
        builder.environment().put("JAKQUESTVR_INSTALL", paths.install.getPath());
        builder.environment().put("JAKQUESTVR_HOME", paths.home.getPath());
        builder.environment().put("JAKQUESTVR_LOGS", paths.logs.getPath());
        Process process = builder.start();
        // All output is read before waitFor, with stderr merged in, so a full pipe cannot stall
        // the child.
        String out = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        return out + "exit " + process.waitFor();
    }

    /** A zip of name, content pairs. */
    static byte[] zip(String... entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            // Entries come in name, content pairs; an odd count throws at entries[i + 1].
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry(entries[i]));
                zip.write(entries[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** A disc image whose SYSTEM.CNF names the given boot file, among other bytes. */
    static File disc(File dir, String boot) throws IOException {
        File image = new File(dir, "game.iso");
        dir.mkdirs();
        // ISO_8859_1 writes each char as one byte, so the zero bytes and the backslash before the
        // boot name land in the image as written.
        Files.write(image.toPath(), ("\0\0PLAYSTATION\0BOOT2 = cdrom0:\\" + boot + "\r\nVER = 1.00\r\n\0\0")
                .getBytes(StandardCharsets.ISO_8859_1));
        return image;
    }

    static void await(BooleanSupplier done, String what) throws InterruptedException {
        // Polls every 100 ms up to 300 times, about 30 seconds, then checks once more so work
        // ending during the last sleep still passes.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) Thread.sleep(100);
        if (!done.getAsBoolean()) throw new AssertionError("timed out: " + what);
    }
}
