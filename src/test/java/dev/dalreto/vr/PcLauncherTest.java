/*
 * Drives the real launcher window through Swing, as a player would. One window is started once for
 * the whole class, and every test shares it, its install folder and its saved options. Tests find
 * buttons, dialogs and texts by their shown words, always reading and clicking on the event thread
 * through onScreen, and use StandIns.await to wait for changes made in the background. Because the
 * window is shared, each test first clicks the tab it needs, and what one test writes, such as
 * options or a set-up game, is still there for the next.
 */
package dev.dalreto.vr;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Desktop;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;
import javax.swing.text.JTextComponent;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The launcher's window, started as a player starts it (its folders from the environment that pom.xml sets), and clicked. */
class PcLauncherTest {
    static PcPaths paths;
    static Frame frame;
    /**
     * The texts of the What's new dialog, read in start before the dialog is closed, since it
     * opens on its own only at the first start.
     */
    static String whatsNew;

    @BeforeAll
    static void start() throws Exception {
        // A fixed folder under target, wiped first, so every run starts from a fresh install.
        File folder = new File(StandIns.ROOT, "target/test-launcher");
        PcPaths.deleteRecursively(folder);
        paths = StandIns.install(folder);
        // Checks that the launcher finds this folder by itself: a PcPaths made without arguments
        // must point at the installed home.
        assertEquals(paths.home.getAbsolutePath(), new PcPaths().home.getPath());
        // Automatic updates are switched off in the prefs before main runs.
        new Prefs(paths.prefs("updates")).putBoolean("automatic", false);
        PcLauncher.main(new String[0]);
        // On the first start the What's new dialog shows. Its words are kept and the dialog is
        // closed before any test uses the window.
        Window dialog = dialog("What's new in 0.1.2");
        whatsNew = String.join("\n", words(dialog));
        SwingUtilities.invokeAndWait(dialog::dispose);
        StandIns.await(() -> button("Play") != null, "the window");
        // main returns nothing, so the frame is found as the window that holds the Play button.
        frame = (Frame) SwingUtilities.getWindowAncestor(button("Play"));
    }

    /** Every text in a window. */
    static List<String> words(Container box) {
        // Depth first. Labels, buttons and text components are Containers as well, so their
        // children are searched too.
        List<String> words = new ArrayList<>();
        for (Component child : box.getComponents()) {
            if (child instanceof JTextComponent) words.add(((JTextComponent) child).getText());
            if (child instanceof JLabel) words.add(((JLabel) child).getText());
            if (child instanceof AbstractButton) words.add(((AbstractButton) child).getText());
            if (child instanceof Container) words.addAll(words((Container) child));
        }
        return words;
    }

    static boolean says(String text) {
        AtomicReference<Boolean> found = new AtomicReference<>(false);
        // Matches a component's whole text, not part of it.
        onScreen(() -> found.set(words(frame).contains(text)));
        return found.get();
    }

    static void onScreen(Runnable step) {
        try {
            // Must be called off the event thread. Failures become AssertionErrors so the helpers
            // can be used inside lambdas.
            SwingUtilities.invokeAndWait(step);
        } catch (Exception failure) {
            throw new AssertionError(failure);
        }
    }

    static AbstractButton find(Container box, String text) {
        for (Component child : box.getComponents()) {
            // Only showing buttons count, so a button with the same text on a hidden tab or card
            // is passed over.
            if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()) && child.isShowing()) {
                return (AbstractButton) child;
            }
            AbstractButton inside = child instanceof Container ? find((Container) child, text) : null;
            if (inside != null) return inside;
        }
        return null;
    }

    static AbstractButton button(String text) {
        AtomicReference<AbstractButton> found = new AtomicReference<>();
        onScreen(() -> {
            // Keeps the first match across all showing windows, dialogs included.
            for (Window window : Window.getWindows()) if (found.get() == null && window.isShowing()) found.set(find(window, text));
        });
        return found.get();
    }

    /** Clicks as a player does; a dialog the click opens stays open. */
    static void click(String text) throws Exception {
        // Waits until the button shows and is enabled, since tabs and cards may still be building.
        StandIns.await(() -> button(text) != null && button(text).isEnabled(), "the button " + text);
        AbstractButton button = button(text);
        // invokeLater rather than invokeAndWait, so a modal dialog that the click opens does not
        // block the test thread.
        SwingUtilities.invokeLater(button::doClick);
        // This empty step returns once the click has run, or once the click's modal dialog is
        // pumping events.
        onScreen(() -> { });
    }

    static JDialog dialog(String text) throws Exception {
        AtomicReference<JDialog> found = new AtomicReference<>();
        // Polls until a showing dialog's joined words contain the text. If several dialogs match,
        // the last one found is returned.
        StandIns.await(() -> {
            onScreen(() -> {
                for (Window window : Window.getWindows()) {
                    if (window instanceof JDialog && window.isShowing()
                            && String.join("\n", words((Container) window)).contains(text)) found.set((JDialog) window);
                }
            });
            return found.get() != null;
        }, "a dialog saying " + text);
        return found.get();
    }

    @Test
    void theWindowOpensWithItsTabsAndWhatsNewShowsOnce() throws Exception {
        for (String tab : new String[] {"Play", "Graphics", "VR Body", "VR Controls", "Controls", "Mods", "Logs", "Credits"}) {
            assertTrue(button(tab) != null, tab);
        }
        assertTrue(whatsNew.contains(PcPaths.read(new File(paths.texts(), "whats_new.txt")).trim()), whatsNew);
        // The version last shown is saved, and this is what lets the dialog show only once per
        // version.
        assertEquals("0.1.2", new Prefs(paths.prefs("whats_new")).getString("shown", ""));
        click("Play");
        // From the Play tab, the same dialog can still be opened on request.
        click("What's new");
        JDialog again = dialog("What's new in 0.1.2");
        onScreen(again::dispose);
    }

    @Test
    void aSecondStartWhileOneIsOpenSaysSoAndEnds() throws Exception {
        System.gc();
        Thread.sleep(500);
        // Without a display the second start's message can't show, and the trace shows which it was.
        String second = StandIns.launch(paths, List.of("-Djava.awt.headless=true"));
        // The trace of the failed message dialog proves that the second start reached that message
        // in main, and the run ended with exit 1.
        assertTrue(second.contains("at dev.dalreto.vr.PcLauncher.main(") && second.contains("showMessageDialog"), second);
        assertTrue(second.endsWith("exit 1"), second);
    }

    @Test
    void aGameSetUpPlaysStopsAndIsRemovedAfterAYes() throws Exception {
        PcSetup.start(paths, "jak1", StandIns.disc(new File(paths.home, "disc"), "SCES_503.61;1"), () -> { });
        StandIns.await(() -> !PcSetup.STATE.running, "the set-up");
        click("Logs");
        click("Play");
        // The Play tab shows the disc line in DiscVersion's wording, with the version for this
        // serial.
        assertTrue(says("Set up from your disc SCES-50361, PAL (Europe)."));
        click("PLAY IN VR");
        StandIns.await(() -> says("Playing Jak and Daxter: The Precursor Legacy"), "the Playing card");
        // Starting the game writes the party file with the launcher's build.
        assertTrue(PcPaths.read(VrOptions.partyFile(paths.config())).contains("\nbuild 0.1.2\n"));
        File output = new File(paths.logs, "game-jak1-output.log");
        StandIns.await(() -> PcPaths.read(output).contains("The game runs until it is stopped."), "the game's output");
        // The game's output log also holds the party file's text.
        assertTrue(PcPaths.read(output).contains("== party.txt\n# Jak and Daxter Quest VR multiplayer"));
        click("Stop the game");
        StandIns.await(() -> button("PLAY IN VR") != null, "the game's end");
        // A game stopped with the button shows no error card.
        assertFalse(says("That did not work"));
        // A game that ends by itself with an error (here killed from outside) is still reported.
        click("PLAY IN VR");
        StandIns.await(() -> says("Playing Jak and Daxter: The Precursor Legacy"), "the Playing card again");
        // Kills the game from outside, finding it among this JVM's descendant processes by its
        // command line.
        ProcessHandle.current().descendants().filter(game -> game.info().commandLine().orElse("").contains("gk.exe"))
            .forEach(ProcessHandle::destroyForcibly);
        StandIns.await(() -> says("That did not work"), "the error card");

        click("Remove");
        JDialog question = dialog("Remove Jak and Daxter: The Precursor Legacy's set-up");
        // Yes is clicked later on the event thread because the question is modal.
        SwingUtilities.invokeLater(find(question, "Yes")::doClick);
        StandIns.await(() -> PcSetup.status(paths, "jak1") == PcSetup.Status.NONE, "the removal");
        // Waits first for the removal, then for the Play tab to drop its play button.
        StandIns.await(() -> button("PLAY IN VR") == null, "the Play tab's redraw");
    }

    @Test
    void optionButtonsWriteTheChosenGamesFiles() throws Exception {
        click("Graphics");
        click("Jak 1");
        // With only Jak 1 chosen, Performance writes resolution 80 for jak1 and leaves jak2's file
        // unwritten.
        click("Performance");
        assertEquals("80", VrOptions.read(paths.vrOptions("jak1")).get("resolution"));
        assertFalse(paths.vrOptions("jak2").exists());
        click("VR Controls");
        // The two-hand grip option shows only once the choice covers Jak II and 3.
        assertFalse(says("Two-hand grip  (Jak II and 3)"));
        click("All three games");
        assertTrue(says("Two-hand grip  (Jak II and 3)"));
        click("Snap");
        // With all three games chosen, Snap writes turn 0 into every game's options.
        for (String game : VrOptions.GAMES) assertEquals("0", VrOptions.read(paths.vrOptions(game)).get("turn"), game);
    }

    @Test
    void controlsShowEachControllersDifferencesAndTheTables() throws Exception {
        click("Controls");
        assertTrue(says("Left stick"));
        // Choosing a controller type shows its differences line ahead of the common tables.
        click("Valve Index");
        assertTrue(says("Differences from the tables below: No thumb rest: hold your left hand by your head and the left"
                + " stick is the d-pad (D-pad reach, VR Controls, sets how near)."));
    }

    @Test
    void creditsShowTheCreditsAndTheNotices() throws Exception {
        click("Credits");
        assertTrue(says("Teamruns"));
        AtomicReference<String> all = new AtomicReference<>();
        onScreen(() -> all.set(String.join("\n", words(frame))));
        // Each notice is a name line followed by an indented license line.
        assertTrue(all.get().contains("OpenXR loader (openxr_loader.dll)\n  Apache License 2.0."));
    }

    @Test
    void multiplayerOnKeepsYourNameAndServer() throws Exception {
        click("Mods");
        // Off writes multiplayer off for jak1 and hides the name field. On shows the field again.
        click("Off");
        assertEquals("off", VrOptions.read(paths.vrOptions("jak1")).get("multiplayer"));
        assertFalse(says("Your name"));
        click("On");
        assertTrue(says("Your name"));
        // Takes the first two editable fields as the name and the server. Setting their text is
        // enough to save them to the party file, with no button pressed.
        onScreen(() -> {
            List<JTextComponent> fields = new ArrayList<>();
            collectFields(frame, fields);
            fields.get(0).setText("Daxter");
            fields.get(1).setText("party.example.org");
        });
        assertEquals("Daxter", VrOptions.readParty(VrOptions.partyFile(paths.config())).get("name"));
        assertEquals("party.example.org", VrOptions.readParty(VrOptions.partyFile(paths.config())).get("server"));
    }

    static void collectFields(Container box, List<JTextComponent> fields) {
        for (Component child : box.getComponents()) {
            // Only editable text components are collected, so read-only texts on the tab are not
            // counted.
            if (child instanceof JTextComponent && ((JTextComponent) child).isEditable()) fields.add((JTextComponent) child);
            if (child instanceof Container) collectFields((Container) child, fields);
        }
    }

    @Test
    void browseModsListsBothListsPerGame() throws Exception {
        StandIns.hosts();
        // Serves a pack for jak2 only in the first list, and a flat-screen mod in the second.
        StandIns.serve("raw.githubusercontent.com", ModListTest.OURS_PATH, ("{\"schemaVersion\": \"1.0\", \"texturePacks\":"
                + " {\"hd\": {\"displayName\": \"HD Daxter\", \"supportedGames\": [\"jak2\"], \"versions\": [{\"version\": \"1\","
                + " \"assets\": {\"any\": \"https://github.com/a/b/releases/download/v1/hd.zip\"}}]}}}").getBytes(StandardCharsets.UTF_8));
        StandIns.serve("jakmods.dev", "mods.json", ("{\"schemaVersion\": \"1.0\", \"mods\": {\"rando\":"
                + " {\"displayName\": \"Randomizer\", \"description\": \"Shuffled.\"}}}").getBytes(StandardCharsets.UTF_8));
        click("Mods");
        click("Browse mods");
        // The lists are fetched in the background, and Check again appears once they are shown.
        StandIns.await(() -> button("Check again") != null, "the lists");
        // Flat-screen mods first appear only as a count for the chosen game, until Show them lists
        // them.
        assertTrue(says("1 of OpenGOAL's own mods for Jak 1 are flat screen only: whole games of their own, without VR."
                + " Play them with the OpenGOAL launcher."));
        assertFalse(says("Randomizer  ·  Flat screen only"));
        click("Show them");
        assertTrue(says("Randomizer  ·  Flat screen only"));
        assertFalse(says("HD Daxter 1"));
        // The jak2 pack appears only after choosing Jak II, and it comes with an Add button.
        click("Jak II");
        assertTrue(says("HD Daxter 1"));
        assertTrue(button("Add") != null);
    }

    @Test
    void gatherTheLogsMakesTheZip() throws Exception {
        click("Logs");
        click("Gather the logs");
        // Where the desktop can't open the folder, its path is shown instead.
        onScreen(() -> { for (Window window : Window.getWindows()) if (window instanceof JDialog) window.dispose(); });
        // The one click must make exactly one zip in the logs folder.
        File[] zips = paths.logs.listFiles((folder, name) -> name.startsWith("DalreToVR-logs-") && name.endsWith(".zip"));
        assertEquals(1, zips.length);
        StandIns.await(() -> says("Made " + zips[0].getName() + " in " + paths.logs + "."), "the note");
    }

    @Test
    void aLinkOpensTheBrowserOrShowsTheAddress() throws Exception {
        click("Mods");
        click("Open jakmods.dev");
        // Where a browser can be opened, nothing more is checked. Otherwise a dialog must show the
        // address, and the test then closes it.
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.BROWSE)) {
            onScreen(dialog("Open https://jakmods.dev in your browser.")::dispose);
        }
    }
}
