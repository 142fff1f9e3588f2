/*
 * Exercises PcUpdater against the hosts process that StandIns.hosts starts, which serves whatever
 * files the tests drop under StandIns.SITE. Each test first clears the served releases and
 * PcUpdater's static STATE, which would otherwise carry a tag or a ready flag over from an earlier
 * test. Check and download run in the background and are awaited on STATE.busy before status is
 * read; install runs in the caller and returns null on success or the message to show. The tests
 * cover the check's outcomes, the automatic check, digest and content checks on a download, the
 * hand-off script, the report of a failed install, and UpdatePolicy's URL, tag and digest rules.
 */
package dev.dalreto.vr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Updates against the GitHub stand-in: checking, downloading and installing a release. */
class PcUpdaterTest {
    @TempDir
    File dir;
    /**
     * Set afresh by start before each test, inside that test's temporary folder.
     */
    PcPaths paths;

    @BeforeEach
    void start() throws Exception {
        StandIns.hosts();
        // Only releases/ is removed; the hosts process is started once per run and reused across
        // tests.
        PcPaths.deleteRecursively(new File(StandIns.SITE, "releases"));
        paths = StandIns.install(dir);
        PcUpdater.STATE.tag = null;
        PcUpdater.STATE.ready = false;
    }

    /**
     * Only child processes whose command line mentions cmd.exe are ended; the hosts process, also
     * a child, is left running for the next test.
     */
    @AfterEach
    void stopTheHandOff() {
        // The cmd.exe stand-in waits for this process to end; the test's own ends with it.
        ProcessHandle.current().children()
                .filter(child -> child.info().commandLine().orElse("").contains("cmd.exe"))
                .forEach(ProcessHandle::destroyForcibly);
    }

    private void release(String tag, byte[] zip) throws Exception {
        // The path follows a release download: the tag with its v, as in v0.2.0, is a folder, and
        // the asset name drops the v, giving DalreToVR-0.2.0-windows.zip.
        StandIns.serve("", "releases/" + tag + "/DalreToVR-" + tag.substring(1) + "-windows.zip", zip);
    }

    private String check() throws Exception {
        PcUpdater.check(paths, () -> { });
        StandIns.await(() -> !PcUpdater.STATE.busy, "the check");
        return PcUpdater.status(paths);
    }

    private String download() throws Exception {
        PcUpdater.download(paths, () -> { });
        StandIns.await(() -> !PcUpdater.STATE.busy, "the download");
        return PcUpdater.status(paths);
    }

    @Test
    void theCheckSaysNoReleaseUpToDateOrNewer() throws Exception {
        assertEquals("No release is published yet. You have 0.1.2.", check());
        release("v0.1.2", new byte[] {1});
        assertEquals("Up to date: 0.1.2 is the latest release.", check());
        release("v0.10.0", new byte[] {1, 2, 3});
        // The size is shown in whole megabytes, so three bytes read as 0 MB while STATE.size keeps
        // the exact 3.
        assertEquals("Version 0.10.0 is available (0 MB). Your set-up, saves and settings are kept.", check());
        assertEquals(3, PcUpdater.STATE.size);
        assertTrue(PcUpdater.STATE.digest.startsWith("sha256:"));
        // The newest is found by number, not by name: v0.9.9 is older than v0.10.0.
        release("v0.9.9", new byte[] {1});
        check();
        assertEquals("v0.10.0", PcUpdater.STATE.tag);
    }

    @Test
    void aReleaseWithoutThePcZipIsSaid() throws Exception {
        // This release has only an .apk, so the check finds no windows zip in it and says so.
        StandIns.serve("", "releases/v0.3.0/DalreToVR-0.3.0.apk", new byte[] {1});
        assertEquals("Could not check for updates (the release v0.3.0 has no DalreToVR-0.3.0-windows.zip for the PC"
                + " yet). The game still plays.", check());
    }

    @Test
    void theAutomaticCheckComesEverySixHoursWhileItIsOn() throws Exception {
        // With the automatic check off, maybeCheck leaves the status at its first text. Switched
        // on, it checks at once because none has been made. After that check, a call right away
        // leaves the stored status alone, shown by overwriting it with "earlier".
        PcUpdater.setAutomatic(paths, false);
        PcUpdater.maybeCheck(paths, () -> { });
        assertEquals("Not checked yet.", PcUpdater.status(paths));
        PcUpdater.setAutomatic(paths, true);
        PcUpdater.maybeCheck(paths, () -> { });
        StandIns.await(() -> !PcUpdater.STATE.busy, "the check");
        assertEquals("No release is published yet. You have 0.1.2.", PcUpdater.status(paths));
        new Prefs(paths.prefs("updates")).putString("status", "earlier");
        PcUpdater.maybeCheck(paths, () -> { });
        assertEquals("earlier", PcUpdater.status(paths));
    }

    @Test
    void aDownloadIsKeptOnlyWhenItMatchesAndInstallHandsOff() throws Exception {
        // The entries sit under a DalreToVR-0.2.0 folder with the exe, the jar and a texts file;
        // install accepts this layout, while the later test shows a zip without it is refused.
        byte[] zip = StandIns.zip("DalreToVR-0.2.0/JakDaxterVR.exe", "start", "DalreToVR-0.2.0/app/JakDaxterVR.jar", "jar",
                "DalreToVR-0.2.0/texts/whats_new.txt", "new");
        release("v0.2.0", zip);
        check();
        // The same size, other bytes: the digest refuses it.
        byte[] other = zip.clone();
        other[other.length - 1]++;
        release("v0.2.0", other);
        assertEquals("Update not installed: the download does not match the release's checksum. This version is"
                + " unchanged.", download());
        // The refused download is not kept, so install has nothing to use and asks for a download
        // first.
        assertFalse(new File(paths.updates(), "release.zip").exists());
        assertEquals("Download the update first.", PcUpdater.install(paths, false));

        release("v0.2.0", zip);
        assertTrue(download().startsWith("Version 0.2.0 is downloaded and checked."), PcUpdater.status(paths));
        assertTrue(PcUpdater.STATE.ready);
        // install(paths, false) returns null after writing apply.cmd, with CRLF line ends, naming
        // the install folder, the unpacked release folder and this process's pid, and after
        // unpacking the jar.
        assertNull(PcUpdater.install(paths, false));
        String script = PcPaths.read(new File(paths.updates(), "apply.cmd"));
        assertTrue(script.contains("set \"DEST=" + paths.install.getAbsolutePath() + "\"\r\n"));
        assertTrue(script.contains("set \"NEW=" + new File(paths.updates(), "new/DalreToVR-0.2.0").getAbsolutePath()));
        assertTrue(script.contains("set \"PID=" + ProcessHandle.current().pid() + "\"\r\n"));
        assertTrue(new File(paths.updates(), "new/DalreToVR-0.2.0/app/JakDaxterVR.jar").isFile());
    }

    @Test
    void installRefusesAChangedZipAndAnotherProgramsZip() throws Exception {
        release("v0.2.0", StandIns.zip("readme.txt", "not the launcher"));
        check();
        download();
        // This zip is the one the release serves, so its digest matches, but it lacks the
        // launcher's files; install refuses it and writes no apply.cmd.
        assertEquals("The download is not this launcher's release. This version is unchanged.",
                PcUpdater.install(paths, true));
        assertFalse(new File(paths.updates(), "apply.cmd").exists());
        // Overwriting the checked file with one byte makes install refuse it and clear
        // STATE.ready, so a new download is needed.
        Files.write(new File(paths.updates(), "release.zip").toPath(), new byte[] {9});
        assertEquals("The download changed since it was checked: download it again.", PcUpdater.install(paths, true));
        assertFalse(PcUpdater.STATE.ready);
    }

    @Test
    void aFailedInstallIsReportedOnce() throws Exception {
        paths.updates().mkdirs();
        File log = new File(paths.updates(), "apply.log");
        // An apply.log ending in "done" counts as a finished update and gives an empty report. A
        // log ending otherwise gives one report, and the next call returns empty again, so the
        // warning shows once.
        Files.write(log.toPath(), "update into \"x\"\r\ndone \r\n".getBytes());
        assertEquals("", PcUpdater.lastInstall(paths));
        Files.write(log.toPath(), "update into \"x\"\r\nthe update stopped part way\r\n".getBytes());
        assertTrue(PcUpdater.lastInstall(paths).startsWith("The last update did not finish"));
        assertEquals("", PcUpdater.lastInstall(paths));
    }

    @Test
    void policyAllowsGithubOverHttpsAndComparesTagsAsNumbers() {
        assertTrue(UpdatePolicy.allowedUrl("https://github.com/a/b/releases/download/v1/x.zip"));
        assertTrue(UpdatePolicy.allowedUrl("https://objects.githubusercontent.com:443/x"));
        // Each refused value breaks one rule: plain http, a subdomain of an allowed host, a port
        // other than 443, user info before the host, another host, and text that is no URL.
        for (String refused : new String[] {"http://github.com/x", "https://evil.github.com/x", "https://github.com:8443/x",
                "https://user@github.com/x", "https://jakmods.dev/x", "not a url"}) {
            assertFalse(UpdatePolicy.allowedUrl(refused), refused);
        }
        // newer compares dotted numbers field by field, so 1.10.0 beats 1.9.9. The tag must start
        // with v, and a zero-padded field such as 02 does not count as newer.
        assertTrue(UpdatePolicy.newer("v1.10.0", "1.9.9"));
        assertFalse(UpdatePolicy.newer("v0.1.2", "0.1.2"));
        assertFalse(UpdatePolicy.newer("v0.02.0", "0.1.2"));
        assertFalse(UpdatePolicy.newer("0.2.0", "0.1.2"));
        // pcAsset gives null for a tag with a suffix such as -beta; digest accepts sha256 with 64
        // hex digits in either case and refuses sha1.
        assertEquals("DalreToVR-0.2.0-windows.zip", UpdatePolicy.pcAsset("v0.2.0"));
        assertNull(UpdatePolicy.pcAsset("v0.2.0-beta"));
        assertTrue(UpdatePolicy.digest("sha256:" + "aB".repeat(32)));
        assertFalse(UpdatePolicy.digest("sha1:" + "ab".repeat(20)));
    }
}
