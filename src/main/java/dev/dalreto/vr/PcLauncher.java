/*
 * Runs a desktop Swing launcher that sets up, starts and tunes the three VR games. It also handles
 * three headless command-line modes: writing an icon, painting one tab into a PNG, and a self-test
 * of the release's files. main picks the mode; the window path takes a file lock in the home
 * folder so that a second launcher stops at a message, then builds the frame on the event thread.
 * No tab is cached: showTab empties the one shared page and lets a per-tab builder refill it from
 * the current fields and files. Buttons change a field or a file and then call redraw. Background
 * threads (the game waiter, pack adds, mod list fetches) leave their results in fields and post
 * redraws through invokeLater.
 */
package dev.dalreto.vr;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.border.EmptyBorder;

/**
 * Each instance owns one window's state. The fields below are read afresh by the tab builders on
 * every rebuild, so a change to any of them shows only after the next showTab or redraw.
 */
public final class PcLauncher {
    static final String TITLE = "Jak and Daxter VR";
    /**
     * Used both as the tooltip of the header link and as the address that browse opens when the
     * link is clicked.
     */
    static final String RATCHET_URL = "https://code.example/vrporter/RatchetAndClank-Quest-VR/releases/latest";
    /**
     * Order matters because showTab dispatches on the position. Positions 1 to 3 go to showOptions
     * with sections 0 to 2, and any index past 6 shows the credits. The --render mode takes the
     * same index from its command line.
     */
    private static final String[] TABS = {"Play", "Graphics", "VR Body", "VR Controls", "Controls", "Mods", "Logs", "Credits"};

    private final PcPaths paths;
    private JFrame frame;
    private JPanel root;
    private PcWidgets.Page page;
    private JScrollPane scroll;
    private final List<PcWidgets.Btn> tabs = new ArrayList<PcWidgets.Btn>();
    /**
     * Index into TABS of the tab on show. The watcher redraws only while it is 0, and the mod-list
     * thread redraws only while it is 5, so a background report never rebuilds a tab the user has
     * moved off.
     */
    private int tab = 0;
    private int optionsGame = -1; // -1 = all three, else the game index
    /**
     * Index into the controller type list that showControls builds from controls.md. Only that
     * tab's buttons change it, so it keeps its value across tab switches and redraws.
     */
    private int controller = 0;
    /**
     * Status lines shown under their tabs. An empty string shows nothing, and each note stays
     * until a later action on that tab replaces or clears it.
     */
    private String logsNote = "";
    private File logsZip;
    private String presetNote = "";
    private String modsNote = "";
    /**
     * Null until the first fetch finishes. While it is null, the texture pack cards show no update
     * buttons and the browse card shows only its buttons. It is volatile because the mod-lists
     * thread writes it and the event thread reads it.
     */
    private volatile ModList modList;
    /**
     * Keeps readModList from starting a second fetch while one runs. The fetch thread clears it
     * just before it posts its redraw.
     */
    private volatile boolean modListBusy;
    /**
     * Index into VrOptions.GAMES of the game whose entries the browse card lists.
     */
    private int browseGame = 0;
    private boolean browseFlat = false; // show the flat-screen-only mods too
    /**
     * Working copies of the party file's values. showParty reloads both from the file on every
     * rebuild, and each keystroke in their fields writes them back through saveParty.
     */
    private String partyName = "";
    private String partyServer = "";
    private volatile Process game;            // the running game, null when none
    private volatile String gameName;
    private volatile Process stoppedGame;     // the game that Stop the game ended
    /**
     * Message shown at the top of the Play tab. play and setUp clear it before each attempt. It is
     * set by play itself, or by the waiter's event-thread callback when the game exits with an
     * error.
     */
    private volatile String playFailure;
    // Redraws the Play tab while a game or a set-up runs.
    private final Timer watcher = new Timer(400, new ActionListener() {
        public void actionPerformed(ActionEvent event) {
            if (tab == 0) redraw();
        }
    });
    /**
     * True while a texture pack is being added or downloaded on a background thread. The pack
     * buttons are disabled while it is set, and addFromList returns at once if it is already set.
     * It is volatile because the worker threads clear it.
     */
    private volatile boolean packBusy;
    /** The open lock file: held here, so the collector never closes it while the launcher runs. */
    private static RandomAccessFile lockFile;

    /**
     * Builds nothing itself. main then calls open or render on the event thread, and frame, root,
     * page and scroll stay null until one of those runs.
     */
    PcLauncher(PcPaths paths) {
        this.paths = paths;
    }

    /**
     * Checks the arguments in a fixed order. --write-icon needs two arguments and --render needs
     * three; with fewer, the check falls through to the next one. --self-test ends the process
     * with 0 or 1. Anything else, including no arguments, opens the window.
     */
    public static void main(String[] args) throws Exception {
        PcPaths paths = new PcPaths();

        if (args.length >= 2 && args[0].equals("--write-icon")) {
            PcArtwork.writeIcon(new File(args[1]));
            return;
        }
        if (args.length >= 3 && args[0].equals("--render")) {
            // Forces a UI scale of 1 before any Swing painting, so the PNG is exactly the
            // requested size in pixels rather than one scaled by the desktop's DPI setting.
            System.setProperty("sun.java2d.uiScale", "1");
            // Width and height are read only when both are given. With just three arguments the
            // PNG is 1180 by 780, the same as the window's first size.
            int width = args.length >= 5 ? Integer.parseInt(args[3]) : 1180;
            int height = args.length >= 5 ? Integer.parseInt(args[4]) : 780;
            // Cleared before the frame is built, so the Play tab's update card is drawn with the
            // updater's network flag off.
            PcUpdater.network = false;
            // invokeAndWait runs the whole render on the event thread and blocks main until it
            // returns. The IOException is wrapped so it can leave the Runnable, and invokeAndWait
            // then throws it to main as an InvocationTargetException.
            SwingUtilities.invokeAndWait(new Runnable() {
                public void run() {
                    try {
                        new PcLauncher(paths).render(Integer.parseInt(args[1]), new File(args[2]), width, height);
                    } catch (IOException failure) {
                        throw new RuntimeException(failure);
                    }
                }
            });
            // Ends the process at once after the PNG is written, without disposing the hidden
            // frame.
            System.exit(0);
        }
        if (args.length >= 1 && args[0].equals("--self-test")) {
            // Every problem is printed on its own line, followed by one summary line.
            List<String> problems = selfTest(paths);
            for (String problem : problems) System.out.println("self-test: " + problem);
            System.out.println(problems.isEmpty() ? "self-test: OK" : "self-test: " + problems.size() + " wrong");
            // A caller can test the exit code: 0 when the list is empty, 1 otherwise.
            System.exit(problems.isEmpty() ? 0 : 1);
        }

        // The home folder must exist before the lock file can be created inside it.
        paths.home.mkdirs();
        // Kept in a static field so the file and its channel stay reachable, and with them the
        // lock, for the whole life of the process.
        lockFile = new RandomAccessFile(new File(paths.home, "launcher.lock"), "rw");
        // tryLock returns null when another process holds the lock, so the second launcher shows a
        // message and returns without opening a window. The lock goes away when the holding
        // process exits.
        if (lockFile.getChannel().tryLock() == null) {
            JOptionPane.showMessageDialog(null, "The Jak and Daxter VR launcher is already open.", TITLE, JOptionPane.INFORMATION_MESSAGE);
            return;
        }
        // The window is built and shown on the event thread, as Swing requires.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                new PcLauncher(paths).open();
            }
        });
    }

    /**
     * Builds and shows the window, then runs the start-up steps in order: a warning left over from
     * the last update install, the release notes once per version, an update check, and, when
     * automatic checks are on, the mod list fetch.
     */
    private void open() {
        log("launcher " + PcBuild.VERSION + " opened");
        frame = new JFrame(TITLE);
        frame.setIconImages(PcArtwork.icons());
        // Closing the window does nothing by itself; it goes through close, so a running set-up
        // can be confirmed before the process ends.
        frame.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
        frame.addWindowListener(new WindowAdapter() {
            public void windowClosing(WindowEvent event) {
                close();
            }
        });
        buildFrame();
        frame.setContentPane(root);
        frame.setSize(1180, 780);
        frame.setMinimumSize(new Dimension(860, 600));
        frame.setLocationRelativeTo(null);
        // showTab runs before setVisible, so the first paint already has the Play tab's cards.
        showTab(0);
        frame.setVisible(true);
        // An empty string means the last install left nothing to report.
        String leftover = PcUpdater.lastInstall(paths);
        if (!leftover.isEmpty()) {
            JOptionPane.showMessageDialog(frame, leftover, TITLE, JOptionPane.WARNING_MESSAGE);
        }
        showWhatsNewOnce();
        // The callback is wrapped in invokeLater, so the redraw runs on the event thread whichever
        // thread the updater calls it from. redrawIfPlay leaves the other tabs alone.
        PcUpdater.maybeCheck(paths, new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        redrawIfPlay();
                    }
                });
            }
        });
        // Let the packs show their newer versions from the first paint.
        if (PcUpdater.automatic(paths)) readModList();
    }

    /**
     * Asks for confirmation only while a set-up runs. No, or closing the dialog, keeps the
     * launcher open. A running game is not stopped here; only the launcher's own process exits.
     */
    private void close() {
        if (PcSetup.STATE.running) {
            int answer = JOptionPane.showConfirmDialog(frame,
                "A game is still being set up. Stop and close? It starts again from the beginning next time.",
                TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
            if (answer != JOptionPane.YES_OPTION) return;
            PcSetup.stop();
        }
        frame.dispose();
        System.exit(0);
    }

    /**
     * Opens, appends to and closes the launcher log on every call, with no writer held open. It is
     * called from the event thread and from the background threads alike.
     */
    private void log(String line) {
        try {
            paths.home.mkdirs();
            // A new SimpleDateFormat is made on each call because one shared instance is not
            // thread-safe, and log runs on several threads.
            String stamp = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
            Files.write(paths.launcherLog().toPath(), (stamp + " " + line + "\n").getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // Losing a log line never breaks the launcher.
        }
    }

    /** Reads a file from the release's texts folder. */
    private String readText(String name) {
        // An empty result, whether the file is missing or just empty, becomes a note naming the
        // file instead of a blank card.
        String text = PcPaths.read(new File(paths.texts(), name));
        return text.isEmpty() ? "(" + name + " is missing from the release's texts folder.)" : text;
    }

    /**
     * Compares against the exact version string, so the dialog shows on the first start of any
     * version that differs from the last one shown. The preference is written before the dialog
     * opens, so the notes do not come back even if the dialog is closed abruptly.
     */
    private void showWhatsNewOnce() {
        Prefs prefs = new Prefs(paths.prefs("whats_new"));
        if (PcBuild.VERSION.equals(prefs.getString("shown", ""))) return;
        prefs.putString("shown", PcBuild.VERSION);
        showWhatsNew();
    }

    /**
     * The dialog is modal, so setVisible blocks the caller until Got it, Escape or dispose. It is
     * undecorated with a fully transparent background, so only the card's own painted shape shows.
     */
    private void showWhatsNew() {
        JDialog dialog = new JDialog(frame, "What's new", true);
        dialog.setUndecorated(true);
        dialog.setBackground(new Color(0, 0, 0, 0));
        PcWidgets.Card card = new PcWidgets.Card(PcArtwork.NAVY, PcArtwork.ACCENT, 14, 24, 20);
        card.add(PcWidgets.text("What's new in " + PcBuild.VERSION, 22, PcArtwork.ACCENT, true));
        JTextArea text = PcWidgets.text(readText("whats_new.txt").trim(), 15, PcArtwork.INK, false);
        // The notes go into their own page inside a scroll pane, so long notes scroll within the
        // fixed-height dialog.
        PcWidgets.Page inside = new PcWidgets.Page(0);
        inside.setBorder(new EmptyBorder(10, 0, 14, 8));
        inside.add(text);
        JPanel holder = new JPanel(new BorderLayout());
        holder.setOpaque(false);
        holder.add(scrollPane(inside));
        card.add(holder);
        card.add(new PcWidgets.Btn("Got it", true, dialog::dispose));
        // Escape closes it.
        dialog.getRootPane().registerKeyboardAction(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                dialog.dispose();
            }
        }, KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0), JComponent.WHEN_IN_FOCUSED_WINDOW);
        dialog.setContentPane(card);
        // The height is capped at 640 and kept 40 pixels inside the frame, and the scroll area
        // gets 150 pixels less to leave room for the title and the button. In a 780-high frame:
        // min(640, 740) = 640, so the text area is 490 high.
        int height = Math.min(640, frame.getHeight() - 40);
        holder.setPreferredSize(new Dimension(760, height - 150));
        dialog.setSize(820, height);
        dialog.setLocationRelativeTo(frame);
        dialog.setVisible(true);
    }

    /**
     * Transparent all the way down (pane and viewport), so the sky painted on the root shows
     * through. Horizontal scrolling is off, so page contents must wrap or fit the width.
     */
    private static JScrollPane scrollPane(PcWidgets.Page page) {
        JScrollPane scroll = new JScrollPane(page, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        scroll.setOpaque(false);
        scroll.getViewport().setOpaque(false);
        scroll.setBorder(BorderFactory.createEmptyBorder());
        PcWidgets.style(scroll.getVerticalScrollBar());
        return scroll;
    }

    /**
     * Builds the shared root: a header with the title and tab buttons in the north, and the
     * scrolling page in the centre. It sets root, page, scroll and tabs, which showTab and render
     * depend on, so it must run before the first showTab. It must run only once per launcher,
     * because tabs is appended to, never cleared.
     */
    private void buildFrame() {
        root = new JPanel(new BorderLayout()) {
            protected void paintComponent(Graphics graphics) {
                // Paints on a copy of the Graphics and disposes it, so the sky drawing's settings
                // do not leak into the children painted afterwards.
                Graphics2D d = (Graphics2D) graphics.create();
                PcArtwork.sky(d, getWidth(), getHeight());
                d.dispose();
            }
        };
        root.setBorder(new EmptyBorder(18, 24, 18, 14));

        JPanel top = PcWidgets.column(0);
        JPanel bar = new JPanel(new BorderLayout(12, 0));
        bar.setOpaque(false);
        JComponent orb = new JComponent() {
            protected void paintComponent(Graphics graphics) {
                Graphics2D d = (Graphics2D) graphics.create();
                // The orb is 48 pixels and centred vertically. In a 54-high bar its top is at (54
                // - 48) / 2 = 3.
                PcArtwork.orb(d, 0, (getHeight() - 48) / 2f, 48);
                d.dispose();
            }
        };
        orb.setPreferredSize(new Dimension(48, 48));
        bar.add(orb, BorderLayout.WEST);
        JPanel titles = PcWidgets.column(0);
        titles.add(PcWidgets.text("JAK AND DAXTER VR", 26, PcArtwork.ACCENT, true));
        titles.add(PcWidgets.text("Jak 1, Jak II, Jak 3  ·  PC VR  ·  unofficial fan port  ·  v" + PcBuild.VERSION, 13, PcArtwork.MUTED, false));
        bar.add(titles, BorderLayout.CENTER);
        bar.add(ratchetLink(), BorderLayout.EAST);
        // The fixed preferred size holds the header at 54 pixels high whatever the title and link
        // would ask for.
        JPanel barSized = new JPanel(new BorderLayout()) {
            public Dimension getPreferredSize() {
                return new Dimension(800, 54);
            }
        };
        barSized.setOpaque(false);
        barSized.add(bar);
        top.add(barSized);

        JPanel nav = PcWidgets.row(6);
        nav.setBorder(new EmptyBorder(12, 0, 10, 10));
        for (int i = 0; i < TABS.length; i++) {
            // index is copied on each pass so that each button's Runnable captures its own tab
            // number.
            final int index = i;
            PcWidgets.Btn button = new PcWidgets.Btn(TABS[i], false, new Runnable() {
                public void run() {
                    showTab(index);
                }
            });
            nav.add(PcWidgets.weighted(button, 1));
            // Buttons are kept in tab order, so showTab can recolour the chosen one by its
            // position.
            tabs.add(button);
        }
        top.add(nav);
        root.add(top, BorderLayout.NORTH);

        // One Page is shared by every tab; showTab empties it and a builder fills it again on each
        // call.
        page = new PcWidgets.Page(12);
        page.setBorder(new EmptyBorder(0, 0, 0, 10));
        scroll = scrollPane(page);
        root.add(scroll, BorderLayout.CENTER);
    }

    /** A link to the companion Ratchet & Clank VR project's releases. */
    private JComponent ratchetLink() {
        final JLabel link = new JLabel("<html><div style='text-align:right'>Also by us:<br><u>Ratchet &amp; Clank VR</u> &#8599;</div></html>");
        link.setFont(PcWidgets.font(13, false));
        link.setForeground(PcArtwork.MUTED);
        link.setToolTipText(RATCHET_URL);
        link.setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
        link.setBorder(new EmptyBorder(0, 0, 0, 10));
        link.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent event) {
                browse(RATCHET_URL);
            }

            public void mouseEntered(MouseEvent event) {
                link.setForeground(PcArtwork.ACCENT);
            }

            public void mouseExited(MouseEvent event) {
                link.setForeground(PcArtwork.MUTED);
            }
        });
        return link;
    }

    /**
     * Any failure, such as a desktop without browse support or a malformed URI, falls back to a
     * dialog showing the address so it can be opened by hand.
     */
    private void browse(String url) {
        try {
            Desktop.getDesktop().browse(new URI(url));
        } catch (Exception failure) {
            JOptionPane.showMessageDialog(frame, "Open " + url + " in your browser.", TITLE, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * The folder is created first, so opening a folder that does not exist yet still works. If the
     * desktop cannot open it, its path is shown instead.
     */
    private void openFolder(File folder) {
        try {
            folder.mkdirs();
            Desktop.getDesktop().open(folder);
        } catch (Exception failure) {
            JOptionPane.showMessageDialog(frame, "The folder is " + folder, TITLE, JOptionPane.INFORMATION_MESSAGE);
        }
    }

    /**
     * Rebuilds the page for one tab from the current fields and files. Every call recolours all
     * tab buttons, empties the page and lets exactly one builder refill it. Nothing is cached, so
     * the page shows the state as it is at the time of the call.
     */
    private void showTab(int index) {
        tab = index;
        for (int i = 0; i < tabs.size(); i++) {
            PcWidgets.Btn button = tabs.get(i);
            // The chosen tab gets the accent colours; every other tab gets the plain button
            // colours.
            button.fill = i == index ? PcArtwork.ACCENT_DARK : PcArtwork.BUTTON;
            button.edge = i == index ? PcArtwork.ACCENT : PcArtwork.BUTTON_EDGE;
            button.repaint();
        }
        page.removeAll();
        // Indexes 1 to 3 share showOptions with sections 0 to 2, and any index past 6 shows the
        // credits.
        switch (index) {
            case 0: showPlay(); break;
            case 1: showOptions(0); break;
            case 2: showOptions(1); break;
            case 3: showOptions(2); break;
            case 4: showControls(); break;
            case 5: showMods(); break;
            case 6: showLogs(); break;
            default: showCredits(); break;
        }
        // Because redraw comes back through here, the watcher's own ticks decide whether it keeps
        // running, and it stops once neither a set-up nor a game is live or the user leaves the
        // Play tab.
        if (index == 0 && (PcSetup.STATE.running || game != null)) watcher.start();
        else watcher.stop();
        // revalidate and repaint are needed because components were removed and added after the
        // page had been laid out.
        page.revalidate();
        page.repaint();
    }

    /** Rebuilds the tab keeping the scroll position. */
    private void redraw() {
        // The position is read before the rebuild and set back in a later event, because the new
        // contents are laid out only after this call returns. Set at once, it would be clamped to
        // the range of the page as it was before layout.
        int position = scroll.getVerticalScrollBar().getValue();
        showTab(tab);
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                scroll.getVerticalScrollBar().setValue(position);
            }
        });
    }

    /**
     * Used by background callbacks, so a progress or update report rebuilds the page only while
     * the Play tab is on show.
     */
    private void redrawIfPlay() {
        if (tab == 0) redraw();
    }

    private static PcWidgets.Card card() {
        return new PcWidgets.Card();
    }

    // ---- Play ---------------------------------------------------------

    private void showPlay() {
        // A running game hides every other card on this tab, so no second game or set-up can be
        // started from it while one plays.
        if (game != null) {
            PcWidgets.Card card = card();
            card.add(PcWidgets.text("Playing " + gameName, 22, PcArtwork.GOOD, true));
            card.add(PcWidgets.text("The game is open in its own window and in your headset. Close it (or press Stop the game) to come back here; its log is kept for the Logs tab.", 15, PcArtwork.INK, false));
            card.add(PcWidgets.gap(10));
            card.add(new PcWidgets.Btn("Stop the game", false, new Runnable() {
                public void run() {
                    // Copied once, so the kills below and the stoppedGame mark all refer to the
                    // same process.
                    Process running = game;
                    if (running != null) {
                        // Kills the child processes before the game itself. Once the parent is
                        // gone, its children are no longer reached through its descendants and
                        // could be left running. Nothing is redrawn here; the thread waiting on
                        // the process clears the game and redraws when it exits, and reports no
                        // error for the exit code that this stop gives.
                        stoppedGame = running;
                        running.descendants().forEach(ProcessHandle::destroyForcibly);
                        running.destroyForcibly();
                    }
                }
            }));
            page.add(card);
            return;
        }
        // Shown above the rest until the next play or setUp clears it.
        if (playFailure != null) {
            PcWidgets.Card card = card();
            card.add(PcWidgets.text("That did not work", 18, PcArtwork.BAD, true));
            card.add(PcWidgets.text(playFailure, 15, PcArtwork.INK, false));
            page.add(card);
        }
        if (PcSetup.STATE.running) {
            PcWidgets.Card card = card();
            // PcSetup.index turns the game code into the position used to look up its display
            // name.
            card.add(PcWidgets.text("Setting up " + VrOptions.GAME_NAMES[PcSetup.index(PcSetup.STATE.game)], 20, PcArtwork.ACCENT, true));
            // A negative percent means the phase has no known progress: the text then ends in
            // "..." and the bar shows 0 through the Math.max below. With percent 42 the text reads
            // the phase followed by ": 42%".
            card.add(PcWidgets.text(PcSetup.STATE.phase + (PcSetup.STATE.percent >= 0 ? ": " + PcSetup.STATE.percent + "%" : "...") + " This takes a few minutes, once.", 15, PcArtwork.INK, false));
            card.add(new PcWidgets.Bar(Math.max(0, PcSetup.STATE.percent)));
            card.add(PcWidgets.text(PcSetup.STATE.line, 12, PcArtwork.MUTED, false));
            card.add(PcWidgets.gap(6));
            card.add(new PcWidgets.Btn("Stop", false, new Runnable() {
                public void run() {
                    PcSetup.stop();
                    // Redraws at once, so the card reflects the stop without waiting for the
                    // watcher's next tick.
                    redraw();
                }
            }));
            page.add(card);
        } else if (PcSetup.STATE.failure != null) {
            PcWidgets.Card card = card();
            card.add(PcWidgets.text("The set-up did not finish", 18, PcArtwork.BAD, true));
            card.add(PcWidgets.text(PcSetup.STATE.failure, 15, PcArtwork.INK, false));
            page.add(card);
        }
        for (int i = 0; i < VrOptions.GAMES.length; i++) page.add(gameCard(i));
        showUpdates();
    }

    /**
     * Builds one game's card from PcSetup.status. READY offers Play and Remove, OUTDATED offers a
     * rebuild and Remove, and any other status offers a set-up from a disc image. Only the rebuild
     * and set-up buttons are disabled while some set-up runs; Play and Remove stay enabled.
     */
    private PcWidgets.Card gameCard(int index) {
        String code = VrOptions.GAMES[index];
        PcWidgets.Card card = card();
        card.add(PcWidgets.text(VrOptions.GAME_NAMES[index], 20, PcArtwork.INK, true));

        PcSetup.Status status = PcSetup.status(paths, code);
        boolean busy = PcSetup.STATE.running;
        JPanel actions = PcWidgets.row(6);
        actions.setBorder(new EmptyBorder(8, 0, 0, 0));

        // The disc description is asked for only when the status is not NONE. A null answer adds
        // no line.
        String disc = status == PcSetup.Status.NONE ? null : DiscVersion.describe(paths.extracted(code));
        if (disc != null) card.add(PcWidgets.text(disc, 14, PcArtwork.MUTED, false));

        switch (status) {
            case READY:
                card.add(PcWidgets.text("Ready. Start your headset's PC VR software (SteamVR, Meta Horizon Link, Virtual Desktop or another), then play.", 14, PcArtwork.MUTED, false));
                actions.add(PcWidgets.weighted(new PcWidgets.Btn("PLAY IN VR", true, new Runnable() {
                    public void run() {
                        play(code);
                    }
                }), 2));
                actions.add(PcWidgets.weighted(new PcWidgets.Btn("Remove", false, new Runnable() {
                    public void run() {
                        remove(code);
                    }
                }), 1));
                break;
            case OUTDATED:
                // PcSetup.newSources picks the reason shown: new game code in this release, or
                // else changed texture packs.
                card.add(PcWidgets.text((PcSetup.newSources(paths, code) ? "This version brings new game code" : "Your texture packs changed (Mods)") + ": the game is built again from your disc (extracted before, so no disc needed). A few minutes, once.", 14, PcArtwork.MUTED, false));
                PcWidgets.Btn again = new PcWidgets.Btn("Build it again", true, new Runnable() {
                    public void run() {
                        setUp(code, null);
                    }
                });
                actions.add(PcWidgets.weighted(again, 2));
                actions.add(PcWidgets.weighted(new PcWidgets.Btn("Remove", false, new Runnable() {
                    public void run() {
                        remove(code);
                    }
                }), 1));
                again.setEnabled(!busy);
                break;
            default:
                card.add(PcWidgets.text("Not set up. It is made from your own disc image (.iso) of the game, once; no game files come with this release. Every disc version works (US, PAL, Japanese, Korean).", 14, PcArtwork.MUTED, false));
                PcWidgets.Btn setUp = new PcWidgets.Btn("Set up from your disc image...", true, new Runnable() {
                    public void run() {
                        pickDisc(code);
                    }
                });
                setUp.setEnabled(!busy);
                actions.add(PcWidgets.weighted(setUp, 1));
                break;
        }
        card.add(actions);
        return card;
    }

    /**
     * FileDialog is modal, so setVisible returns once a file is picked or the dialog is cancelled;
     * a null file name means it was cancelled. The filter is not honoured on every platform, which
     * is why *.iso is also set as the starting file name.
     */
    private void pickDisc(String code) {
        FileDialog picker = new FileDialog(frame, "Your " + VrOptions.GAME_NAMES[PcSetup.index(code)] + " disc image", FileDialog.LOAD);
        picker.setFilenameFilter(new java.io.FilenameFilter() {
            public boolean accept(File folder, String name) {
                return name.toLowerCase().endsWith(".iso");
            }
        });
        picker.setFile("*.iso");
        picker.setVisible(true);
        if (picker.getFile() == null) return;
        setUp(code, new File(picker.getDirectory(), picker.getFile()));
    }

    /** disc == null: build again from the game's own files. */
    private void setUp(String code, File disc) {
        playFailure = null;
        log("set-up of " + code + (disc == null ? " again" : " from a disc image"));
        PcSetup.start(paths, code, disc, new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        redrawIfPlay();
                    }
                });
            }
        });
        redraw();
    }

    /**
     * Only Yes goes ahead; No, or closing the dialog, returns with nothing changed.
     */
    private void remove(String code) {
        int answer = JOptionPane.showConfirmDialog(frame,
            "Remove " + VrOptions.GAME_NAMES[PcSetup.index(code)] + "'s set-up (its extracted disc and built game)? Your saves and settings are kept; setting it up again needs your disc image.",
            TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
        if (answer != JOptionPane.YES_OPTION) return;
        PcSetup.remove(paths, code);
        log("removed " + code);
        redraw();
    }

    /**
     * Starts the game as a child process and returns at once. A separate thread waits for the exit
     * and reports back on the event thread. A failure that stops the game from starting shows on
     * the Play tab through playFailure.
     */
    private void play(String code) {
        playFailure = null;
        // Checked before the command is built, so a missing executable gives a plain message
        // rather than an IOException from start.
        if (!paths.gk().isFile()) {
            playFailure = "The release's game\\gk.exe is missing: unzip the release again.";
            redraw();
            return;
        }
        try {
            // A failed write of the party file is only logged; the game still starts.
            VrOptions.stampParty(paths.config(), PcBuild.VERSION);
        } catch (IOException writeFailure) {
            log("party.txt: " + writeFailure.getMessage());
        }
        // Each flag and its value are separate list items, so paths with spaces need no quoting.
        List<String> command = new ArrayList<String>();
        command.add(paths.gk().getPath());
        command.add("-g"); command.add(code);
        command.add("--proj-path"); command.add(paths.data().getPath());
        command.add("--config-path"); command.add(paths.config().getPath());
        command.add("--"); command.add("-boot"); command.add("-fakeiso");

        paths.logs.mkdirs();
        // One log per game. redirectOutput to a File truncates it at each start, and stderr is
        // merged into the same file.
        File output = new File(paths.logs, "game-" + code + "-output.log");
        ProcessBuilder builder = new ProcessBuilder(command).directory(paths.gameFolder())
            .redirectErrorStream(true).redirectOutput(output);
        // The inherited environment is cleared and replaced with paths.environment(), so the game
        // sees only those variables.
        builder.environment().clear();
        builder.environment().putAll(paths.environment());
        try {
            final Process process = builder.start();
            // Set before the waiter thread starts, so the redraw below already shows the running
            // game's card.
            game = process;
            gameName = VrOptions.GAME_NAMES[PcSetup.index(code)];
            log("playing " + code);
            new Thread(new Runnable() {
                public void run() {
                    int result;
                    try {
                        // waitFor blocks this thread until the game exits; an interrupt is
                        // recorded as exit code -1.
                        result = process.waitFor();
                    } catch (InterruptedException interrupted) {
                        result = -1;
                    }
                    log(code + " closed (" + result + ")");
                    final int exit = result;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            // Cleared on the event thread, where showPlay reads it. Any nonzero
                            // exit counts as an error unless it comes from the process the Stop
                            // button ended. For example, an exit code of 3 shows "closed with an
                            // error (3)", while a stopped game returns to the tab silently.
                            game = null;
                            if (exit != 0 && process != stoppedGame) {
                                playFailure = "The game closed with an error (" + exit + "). Gather the logs on the Logs tab and send them with what you were doing.";
                            }
                            redraw();
                        }
                    });
                }
            }, "game").start();
        } catch (IOException failure) {
            // After a failed start the game field stays null, so the redraw shows the failure
            // above the game cards.
            playFailure = "The game did not start: " + failure.getMessage();
        }
        redraw();
    }

    // ---- Updates ------------------------------------------------------

    private void showUpdates() {
        PcWidgets.Card card = card();
        card.add(PcWidgets.text("Updates", 18, PcArtwork.ACCENT, true));
        card.add(PcWidgets.text(PcUpdater.status(paths), 15, PcArtwork.INK, false));
        if (PcUpdater.STATE.percent >= 0) card.add(new PcWidgets.Bar(PcUpdater.STATE.percent));
        JPanel buttons = PcWidgets.row(6);
        buttons.setBorder(new EmptyBorder(8, 0, 0, 0));
        // Shared by Download and Check now: the updater calls it when done, and the redraw is
        // moved to the event thread and skipped unless the Play tab is on show.
        final Runnable after = new Runnable() {
            public void run() {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        redrawIfPlay();
                    }
                });
            }
        };
        if (PcUpdater.STATE.tag != null && PcUpdater.STATE.ready) {
            buttons.add(PcWidgets.weighted(new PcWidgets.Btn("Install " + PcUpdater.STATE.tag, true, new Runnable() {
                public void run() {
                    // On success, shown by a null result, the window is disposed and the process
                    // exits at once. Any other result is shown as a warning and the launcher stays
                    // open.
                    String failure = PcUpdater.install(paths, true);
                    if (failure == null) {
                        frame.dispose();
                        System.exit(0);
                    }
                    JOptionPane.showMessageDialog(frame, failure, TITLE, JOptionPane.WARNING_MESSAGE);
                }
            }), 1));
        } else if (PcUpdater.STATE.tag != null) {
            PcWidgets.Btn download = new PcWidgets.Btn("Download " + PcUpdater.STATE.tag, true, new Runnable() {
                public void run() {
                    PcUpdater.download(paths, after);
                }
            });
            download.setEnabled(!PcUpdater.STATE.busy);
            buttons.add(PcWidgets.weighted(download, 1));
        }
        // Redraws right after starting the check, and again through after when the updater calls
        // back.
        PcWidgets.Btn check = new PcWidgets.Btn("Check now", false, new Runnable() {
            public void run() {
                PcUpdater.check(paths, after);
                redraw();
            }
        });
        check.setEnabled(!PcUpdater.STATE.busy);
        buttons.add(PcWidgets.weighted(check, 1));
        // Read once per build. The button writes the opposite value, so each click flips the
        // setting and the redraw shows the new label.
        final boolean automatic = PcUpdater.automatic(paths);
        buttons.add(PcWidgets.weighted(new PcWidgets.Btn(automatic ? "Automatic checks: On" : "Automatic checks: Off", false, new Runnable() {
            public void run() {
                PcUpdater.setAutomatic(paths, !automatic);
                redraw();
            }
        }), 1));
        buttons.add(PcWidgets.weighted(new PcWidgets.Btn("What's new", false, new Runnable() {
            public void run() {
                showWhatsNew();
            }
        }), 1));
        card.add(buttons);
        page.add(card);
    }

    // ---- Graphics / VR Body / VR Controls ----------------------------

    private File optionsFile() {
        return paths.vrOptions(VrOptions.GAMES[optionsGame < 0 ? 0 : optionsGame]);
    }

    /**
     * For each target file it reads the values, changes one key and writes the file again. A write
     * failure shows a message and stops the loop, so games later in the list keep their old value
     * while earlier ones already have the new one.
     */
    private void setOption(String key, String value) {
        List<String> targets = new ArrayList<String>();
        if (optionsGame < 0) {
            for (String game : VrOptions.GAMES) targets.add(game);
        } else {
            targets.add(VrOptions.GAMES[optionsGame]);
        }
        for (String game : targets) {
            File file = paths.vrOptions(game);
            Map<String, String> values = VrOptions.read(file);
            values.put(key, value);
            try {
                VrOptions.write(file, values);
            } catch (IOException failure) {
                JOptionPane.showMessageDialog(frame, "Could not save the option: " + failure.getMessage(), TITLE, JOptionPane.WARNING_MESSAGE);
                return;
            }
        }
    }

    /**
     * Each card is built from the values in the current file. Each button writes through setOption
     * and then redraws, so after every change the page shows what is now in the file.
     */
    private void showOptions(int section) {
        // Which games the changes go to (the in-game menu's own three files).
        PcWidgets.Card target = card();
        target.add(PcWidgets.text("These options are the in-game VR menu's (hold the left menu button in a menu, or Options, VR Options). Each game keeps its own; a change here goes to:", 13, PcArtwork.MUTED, false));
        JPanel choices = PcWidgets.row(6);
        choices.setBorder(new EmptyBorder(6, 0, 0, 0));
        String[] names = {"All three games", "Jak 1", "Jak II", "Jak 3"};
        for (int i = 0; i < names.length; i++) {
            // i - 1 maps the first button to -1, meaning all games, and the next three to game
            // indexes 0, 1 and 2.
            final int game = i - 1;
            PcWidgets.Btn button = new PcWidgets.Btn(names[i], false, new Runnable() {
                public void run() {
                    optionsGame = game;
                    redraw();
                }
            });
            if (optionsGame == game) button.chosen();
            choices.add(PcWidgets.weighted(button, 1));
        }
        target.add(choices);
        page.add(target);

        Map<String, String> current = VrOptions.read(optionsFile());
        if (section == 0) {
            PcWidgets.Card presets = card();
            presets.add(PcWidgets.text("Graphics preset", 16, PcArtwork.INK, true));
            presets.add(PcWidgets.text("Sets the graphics below at once; adjust from there. Read when the game starts.", 13, PcArtwork.MUTED, false));
            JPanel row = PcWidgets.row(6);
            row.setBorder(new EmptyBorder(6, 0, 0, 0));
            for (int i = 0; i < VrOptions.PRESETS.length; i++) {
                final int preset = i;
                row.add(PcWidgets.weighted(new PcWidgets.Btn(VrOptions.PRESETS[i], false, new Runnable() {
                    public void run() {
                        // A preset is applied one key at a time through setOption, so each file is
                        // read and written once per key. The note then stays until another preset
                        // replaces it.
                        for (Map.Entry<String, String> change : VrOptions.preset(preset).entrySet())
                            setOption(change.getKey(), change.getValue());
                        presetNote = VrOptions.PRESETS[preset] + ": " + VrOptions.PRESET_HELP[preset];
                        redraw();
                    }
                }), 1));
            }
            presets.add(row);
            if (!presetNote.isEmpty()) presets.add(PcWidgets.text(presetNote, 13, PcArtwork.ACCENT, false));
            page.add(presets);
        }

        // guns is false only when the first game alone is chosen, so with all games chosen (-1)
        // the gun options show as well.
        boolean guns = optionsGame != 0; // Jak II and 3 play with the guns
        for (VrOptions.Option option : VrOptions.TABS[section]) {
            if (option.gunsOnly && !guns) continue;
            // A key missing from the file shows the option's fallback value.
            page.add(optionCard(option, current.getOrDefault(option.key, option.fallback)));
        }
    }

    /**
     * NUMBER options get a stepper clamped to the option's low and high, plus a Default button.
     * Every other kind gets one button per name, with the button for the stored value marked.
     */
    private PcWidgets.Card optionCard(final VrOptions.Option option, String value) {
        PcWidgets.Card card = card();
        card.add(PcWidgets.text(option.label + (option.gunsOnly ? "  (Jak II and 3)" : ""), 16, PcArtwork.INK, true));
        card.add(PcWidgets.text(option.help + (option.atStart ? " Read when the game starts." : ""), 13, PcArtwork.MUTED, false));
        JPanel row = PcWidgets.row(6);
        row.setBorder(new EmptyBorder(6, 0, 0, 0));
        if (option.kind == VrOptions.Kind.NUMBER) {
            // A value that does not parse as an integer is shown, and stepped from, as the
            // fallback. Example: with low 0, high 100 and step 5, a stored 98 plus one step writes
            // min(100, 103) = 100, after which + is disabled.
            int parsed;
            try {
                parsed = Integer.parseInt(value);
            } catch (NumberFormatException malformed) {
                parsed = Integer.parseInt(option.fallback);
            }
            final int current = parsed;
            PcWidgets.Btn less = new PcWidgets.Btn("-", false, new Runnable() {
                public void run() {
                    setOption(option.key, Integer.toString(Math.max(option.low, current - option.step)));
                    redraw();
                }
            });
            PcWidgets.Btn more = new PcWidgets.Btn("+", false, new Runnable() {
                public void run() {
                    setOption(option.key, Integer.toString(Math.min(option.high, current + option.step)));
                    redraw();
                }
            });
            PcWidgets.Btn def = new PcWidgets.Btn("Default", false, new Runnable() {
                public void run() {
                    setOption(option.key, option.fallback);
                    redraw();
                }
            });
            less.setEnabled(current > option.low);
            more.setEnabled(current < option.high);
            row.add(PcWidgets.weighted(less, 1));
            row.add(PcWidgets.weighted(PcWidgets.centred(current + option.unit, 18, PcArtwork.ACCENT), 2));
            row.add(PcWidgets.weighted(more, 1));
            row.add(PcWidgets.weighted(def, 1));
        } else {
            for (int i = 0; i < option.names.length; i++) {
                final String choice = option.values[i];
                PcWidgets.Btn button = new PcWidgets.Btn(option.names[i], false, new Runnable() {
                    public void run() {
                        setOption(option.key, choice);
                        redraw();
                    }
                });
                // The stored value goes through option.clean before the comparison, so the marked
                // button follows the cleaned form rather than the raw text.
                if (choice.equals(option.clean(value))) button.chosen();
                row.add(PcWidgets.weighted(button, 1));
            }
        }
        card.add(row);
        return card;
    }

    /** The Mods tab: multiplayer, texture packs and the mod lists. */
    private void showMods() {
        PcWidgets.Card card = card();
        card.add(PcWidgets.text("Mods", 18, PcArtwork.ACCENT, true));
        card.add(PcWidgets.text("What works in Jak and Daxter Quest VR:", 14, PcArtwork.INK, true));
        card.add(PcWidgets.text("•  Multiplayer (Jak 1) comes built in and on: it changes nothing until you host or join a game, and turned off here it is out of the game altogether.", 13, PcArtwork.MUTED, false));
        card.add(PcWidgets.text("•  Texture packs (all three games): new pictures in place of the game's own. Add one from Browse mods at the bottom, or from a pack's .zip you have. The game is then built again with them from your disc (extracted before, no disc needed, a few minutes).", 13, PcArtwork.MUTED, false));
        card.add(PcWidgets.text("•  The mods in the OpenGOAL launcher and on jakmods.dev (new gameplay, levels, randomizers) are whole games of their own made for a flat screen: they cannot run in VR. Browse mods lists them as Flat screen only, with their page, so you can see what there is.", 13, PcArtwork.MUTED, false));
        card.add(PcWidgets.text("A change counts from the game's next start.", 13, PcArtwork.MUTED, false));
        if (!modsNote.isEmpty()) card.add(PcWidgets.text(modsNote, 13, PcArtwork.ACCENT, false));
        page.add(card);

        // Multiplayer, a Jak 1 option.
        VrOptions.Option multi = VrOptions.MULTIPLAYER;
        // Multiplayer lives in one game's options file only, so it is read and written there
        // directly, bypassing optionsGame and setOption.
        File options = paths.vrOptions(VrOptions.MULTIPLAYER_GAME);
        Map<String, String> values = VrOptions.read(options);
        String current = multi.clean(values.getOrDefault(multi.key, multi.fallback));
        PcWidgets.Card mp = card();
        mp.add(PcWidgets.text(multi.label + "  (Jak 1)", 16, PcArtwork.INK, true));
        mp.add(PcWidgets.text(multi.help, 13, PcArtwork.MUTED, false));
        JPanel mpRow = PcWidgets.row(6);
        mpRow.setBorder(new EmptyBorder(6, 0, 0, 0));
        for (int i = 0; i < multi.names.length; i++) {
            final String choice = multi.values[i];
            PcWidgets.Btn button = new PcWidgets.Btn(multi.names[i], false, new Runnable() {
                public void run() {
                    // The file is read again at click time, so keys changed since the page was
                    // built are not overwritten with stale values.
                    Map<String, String> now = VrOptions.read(options);
                    now.put(multi.key, choice);
                    try {
                        VrOptions.write(options, now);
                        modsNote = "";
                    } catch (IOException failure) {
                        modsNote = "Could not save: " + failure.getMessage();
                    }
                    redraw();
                }
            });
            if (choice.equals(current)) button.chosen();
            mpRow.add(PcWidgets.weighted(button, 1));
        }
        mp.add(mpRow);
        page.add(mp);
        // The name and server fields show only while multiplayer is on.
        if (VrOptions.isOn(current)) showParty();

        for (int i = 0; i < VrOptions.GAMES.length; i++) page.add(packsCard(i));
        page.add(browseCard());
    }

    /** The player's name and the party server for multiplayer. */
    private void showParty() {
        // The file's values replace the fields on every rebuild, so the fields always start from
        // what is on disk.
        Map<String, String> party = VrOptions.readParty(VrOptions.partyFile(paths.config()));
        partyName = party.get("name");
        partyServer = party.get("server");
        saveParty(); // make sure the file exists even before they type anything

        PcWidgets.Card handle = card();
        handle.add(PcWidgets.text("Your name", 16, PcArtwork.INK, true));
        handle.add(PcWidgets.text("What the others see. Up to 24 letters, digits and signs.", 13, PcArtwork.MUTED, false));
        // Every edit saves the name and the server together through saveParty.
        JTextField name = PcWidgets.field(partyName, VrOptions.NAME_MAX, value -> {
            partyName = value;
            saveParty();
        });
        name.setToolTipText(null);
        handle.add(name);
        handle.add(PcWidgets.gap(8));
        handle.add(PcWidgets.text("Party server", 16, PcArtwork.INK, true));
        handle.add(PcWidgets.text("Empty: games on this network, found by themselves. To play over the internet, everyone types the same party server here (an address, or address:port), one someone runs with the release's party_server.py; its games are then listed in the game too. Or type the address of a friend's PC or headset that is hosting, to join it directly (their router must let TCP port 8120 in). Everyone needs the same release.", 13, PcArtwork.MUTED, false));
        JTextField server = PcWidgets.field(partyServer, 253, value -> {
            partyServer = value;
            saveParty();
        });
        server.setToolTipText(null);
        handle.add(server);
        page.add(handle);
    }

    /** Texture packs for one game: a pack higher in the list wins where two change the same picture. */
    private PcWidgets.Card packsCard(final int gameIndex) {
        final String game = VrOptions.GAMES[gameIndex];
        final File folder = paths.texturePacks();
        // The pack buttons are disabled while a pack is being added or downloaded, or while any
        // set-up runs.
        final boolean busy = packBusy || PcSetup.STATE.running;
        PcWidgets.Card card = card();
        card.add(PcWidgets.text("Texture packs: " + VrOptions.GAME_NAMES[gameIndex], 16, PcArtwork.INK, true));
        List<TexturePacks.Pack> packs = TexturePacks.list(folder, game);
        if (packs.isEmpty()) {
            card.add(PcWidgets.text("None added. Add one from Browse mods below, or from a pack's .zip. A pack higher in the list wins where two change the same picture.", 13, PcArtwork.MUTED, false));
        }
        // A local copy of the volatile list, so every pack on this card is compared against the
        // same fetch. Before any fetch, no update buttons appear.
        ModList lists = modList;
        for (final TexturePacks.Pack pack : packs) {
            card.add(PcWidgets.gap(6));
            card.add(PcWidgets.text(pack.line(), 14, PcArtwork.INK, true));
            if (!pack.description.isEmpty()) card.add(PcWidgets.text(pack.description, 12, PcArtwork.MUTED, false));
            // newer gives an entry only when the list has a later version for the pack's source.
            // Its button replaces the installed pack in place, keeping its position.
            final ModList.Entry newer = lists == null ? null : lists.newer(pack.from, pack.version);
            if (newer != null) {
                JPanel update = PcWidgets.row(6);
                update.setBorder(new EmptyBorder(4, 0, 0, 0));
                PcWidgets.Btn btn = new PcWidgets.Btn("Update to " + newer.version, true, new Runnable() {
                    public void run() {
                        addFromList(game, newer, pack);
                    }
                });
                btn.setEnabled(!busy);
                update.add(PcWidgets.weighted(btn, 1));
                card.add(update);
            }
            JPanel actions = PcWidgets.row(6);
            actions.setBorder(new EmptyBorder(4, 0, 0, 0));
            PcWidgets.Btn on = new PcWidgets.Btn("On", false, new Runnable() {
                public void run() {
                    // Each action is wrapped as a PackStep, so packChange handles the IOException
                    // and the redraw in the same way for all of them.
                    packChange(new PackStep() {
                        public void run() throws IOException {
                            TexturePacks.setOn(folder, game, pack.id, true);
                        }
                    });
                }
            });
            PcWidgets.Btn off = new PcWidgets.Btn("Off", false, new Runnable() {
                public void run() {
                    packChange(new PackStep() {
                        public void run() throws IOException {
                            TexturePacks.setOn(folder, game, pack.id, false);
                        }
                    });
                }
            });
            if (pack.on) on.chosen(); else off.chosen();
            PcWidgets.Btn up = new PcWidgets.Btn("Up", false, new Runnable() {
                public void run() {
                    packChange(new PackStep() {
                        public void run() throws IOException {
                            // -1 moves the pack one place up the list, where it wins over the
                            // packs below it; 1 moves it one place down.
                            TexturePacks.move(folder, game, pack.id, -1);
                        }
                    });
                }
            });
            PcWidgets.Btn down = new PcWidgets.Btn("Down", false, new Runnable() {
                public void run() {
                    packChange(new PackStep() {
                        public void run() throws IOException {
                            TexturePacks.move(folder, game, pack.id, 1);
                        }
                    });
                }
            });
            PcWidgets.Btn remove = new PcWidgets.Btn("Remove", false, new Runnable() {
                public void run() {
                    int answer = JOptionPane.showConfirmDialog(frame, "Remove the texture pack " + pack.name + "?", TITLE, JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE);
                    // Only Yes removes; any other answer leaves the pack as it is.
                    if (answer == JOptionPane.YES_OPTION) packChange(new PackStep() {
                        public void run() throws IOException {
                            TexturePacks.remove(folder, game, pack.id);
                        }
                    });
                }
            });
            for (PcWidgets.Btn button : new PcWidgets.Btn[]{on, off, up, down, remove}) {
                button.setEnabled(!busy);
                actions.add(PcWidgets.weighted(button, 1));
            }
            card.add(actions);
        }
        JPanel controls = PcWidgets.row(6);
        controls.setBorder(new EmptyBorder(8, 0, 0, 0));
        PcWidgets.Btn add = new PcWidgets.Btn("Add a texture pack (.zip)...", false, new Runnable() {
            public void run() {
                addPack(game);
            }
        });
        add.setEnabled(!busy);
        controls.add(PcWidgets.weighted(add, 1));
        // The rebuild button shows only for a game that has been set up and whose packs
        // TexturePacks.changed reports as changed against the data folder.
        if (PcSetup.status(paths, game) != PcSetup.Status.NONE && TexturePacks.changed(folder, game, paths.data())) {
            PcWidgets.Btn rebuild = new PcWidgets.Btn("Build the game again with them", true, new Runnable() {
                public void run() {
                    setUp(game, null);
                    // Switches to the Play tab, so the set-up progress card and the watcher come
                    // up.
                    showTab(0);
                }
            });
            rebuild.setEnabled(!busy);
            controls.add(PcWidgets.weighted(rebuild, 1));
        }
        card.add(controls);
        return card;
    }

    /**
     * Runs one pack change on the event thread. Success clears the note and failure stores the
     * message in it; either way the tab is rebuilt to show the new pack order and state.
     */
    private void packChange(PackStep step) {
        try {
            step.run();
            modsNote = "";
        } catch (IOException failure) {
            modsNote = "Could not change the texture packs: " + failure.getMessage();
        }
        redraw();
    }

    /**
     * The zip is read on a background thread so the window stays responsive. packBusy disables the
     * other pack buttons meanwhile and is cleared in finally, so a failed add does not leave them
     * disabled.
     */
    private void addPack(final String game) {
        FileDialog picker = new FileDialog(frame, "A texture pack for " + VrOptions.GAME_NAMES[PcSetup.index(game)] + " (.zip)", FileDialog.LOAD);
        picker.setFilenameFilter(new java.io.FilenameFilter() {
            public boolean accept(File folder, String name) {
                return name.toLowerCase().endsWith(".zip");
            }
        });
        picker.setFile("*.zip");
        picker.setVisible(true);
        if (picker.getFile() == null) return;
        final File archive = new File(picker.getDirectory(), picker.getFile());
        packBusy = true;
        modsNote = "Adding " + archive.getName() + "...";
        redraw();
        new Thread(new Runnable() {
            public void run() {
                try {
                    // try-with-resources closes the zip stream whether the add succeeds or throws.
                    try (InputStream content = new FileInputStream(archive)) {
                        TexturePacks.Pack added = TexturePacks.add(paths.texturePacks(), game, content, archive.getName());
                        modsNote = "Added " + added.line() + ".";
                        log("texture pack added for " + game + ": " + added.id);
                    }
                } catch (IOException failure) {
                    modsNote = "Could not add " + archive.getName() + ": " + failure.getMessage();
                } finally {
                    packBusy = false;
                    // The note was written on this thread; the redraw runs on the event thread to
                    // show it.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            redraw();
                        }
                    });
                }
            }
        }, "texture-pack").start();
    }

    /** The two machine-readable lists (ours and jakmods.dev's), read in the
        background and only when asked (or at start under Automatic checks). */
    private void readModList() {
        // A second call while one is running is ignored. The flag is set here on the event thread
        // and cleared by the worker before it posts its redraw, so that redraw already shows the
        // button enabled.
        if (modListBusy) return;
        modListBusy = true;
        new Thread(new Runnable() {
            public void run() {
                // Problems reading the lists come back in the result's problems, which are logged
                // here and shown on the browse card.
                ModList list = ModList.fetch(paths.modLists(), "DalreToVR-launcher/" + PcBuild.VERSION);
                modList = list;
                modListBusy = false;
                log("mod lists read: " + list.entries.size() + " mods" + (list.problems.isEmpty() ? "" : "; " + String.join(" ", list.problems)));
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        // Redraws only on the Mods tab (index 5), where the list is shown.
                        if (tab == 5) redraw();
                    }
                });
            }
        }, "mod-lists").start();
    }

    /** The mod lists' entries, one game at a time. */
    private PcWidgets.Card browseCard() {
        PcWidgets.Card card = card();
        card.add(PcWidgets.text("Browse mods", 16, PcArtwork.INK, true));
        card.add(PcWidgets.text("This project's own mod list (texture packs and mods made for VR) and jakmods.dev's (the list the OpenGOAL launcher's Mods reads), read when you ask" + (PcUpdater.automatic(paths) ? " and as the launcher starts (Automatic checks, on the Play tab)" : "") + ".", 13, PcArtwork.MUTED, false));
        final ModList list = modList;
        JPanel actions = PcWidgets.row(6);
        actions.setBorder(new EmptyBorder(6, 0, 0, 0));
        // The label follows the fetch state: reading, the first fetch, or a repeat fetch. It is
        // the primary button only while no list exists yet.
        PcWidgets.Btn read = new PcWidgets.Btn(modListBusy ? "Reading the mod lists..." : list == null ? "Browse mods" : "Check again", list == null, new Runnable() {
            public void run() {
                readModList();
                redraw();
            }
        });
        read.setEnabled(!modListBusy);
        actions.add(PcWidgets.weighted(read, 1));
        actions.add(PcWidgets.weighted(new PcWidgets.Btn("Open jakmods.dev", false, new Runnable() {
            public void run() {
                browse(ModList.COMMUNITY_SITE);
            }
        }), 1));
        actions.add(PcWidgets.weighted(new PcWidgets.Btn("About mods here", false, new Runnable() {
            public void run() {
                browse("https://code.example/vrporter/JakAndDaxter-Quest-VR/blob/main/docs/MODS.md");
            }
        }), 1));
        card.add(actions);
        if (list == null) return card;
        for (String problem : list.problems) card.add(PcWidgets.text(problem, 13, PcArtwork.ACCENT, false));
        card.add(PcWidgets.text("Read at " + new SimpleDateFormat("HH:mm").format(new Date(list.readAt)) + ".", 12, PcArtwork.MUTED, false));

        JPanel gameTabs = PcWidgets.row(6);
        gameTabs.setBorder(new EmptyBorder(8, 0, 0, 0));
        String[] names = {"Jak 1", "Jak II", "Jak 3"};
        for (int i = 0; i < VrOptions.GAMES.length; i++) {
            final int game = i;
            PcWidgets.Btn tab = new PcWidgets.Btn(names[i], false, new Runnable() {
                public void run() {
                    browseGame = game;
                    browseFlat = false; // the flat-screen list starts hidden for each game
                    redraw();
                }
            });
            if (i == browseGame) tab.chosen();
            gameTabs.add(PcWidgets.weighted(tab, 1));
        }
        card.add(gameTabs);

        String game = VrOptions.GAMES[browseGame];
        boolean busy = packBusy || PcSetup.STATE.running;
        List<ModList.Entry> applicable = new ArrayList<ModList.Entry>();
        List<ModList.Entry> flat = new ArrayList<ModList.Entry>();
        // Every kind other than FLAT_SCREEN goes to the full list, including entries that whyNot
        // later marks as not usable.
        for (ModList.Entry entry : list.forGame(game)) {
            (entry.kind == ModList.Kind.FLAT_SCREEN ? flat : applicable).add(entry);
        }
        int shown = 0;
        for (final ModList.Entry entry : applicable) {
            card.add(PcWidgets.gap(8));
            card.add(PcWidgets.text(entry.line(), 14, PcArtwork.INK, true));
            // Only the first ten characters of published are shown, the day part of an ISO
            // timestamp; a shorter string shows no date.
            String date = entry.published.length() >= 10 ? "  ·  " + entry.published.substring(0, 10) : "";
            card.add(PcWidgets.text(entry.kindLabel() + "  ·  " + entry.from() + date, 12, PcArtwork.ACCENT, false));
            if (!entry.description.isEmpty()) card.add(PcWidgets.text(entry.description, 12, PcArtwork.MUTED, false));
            // whyNot returns null for an entry usable here. Otherwise its reason is shown and no
            // Add button is made.
            String whyNot = entry.whyNot(false);
            if (whyNot != null) card.add(PcWidgets.text(whyNot, 12, PcArtwork.MUTED, false));
            JPanel actionsRow = PcWidgets.row(6);
            actionsRow.setBorder(new EmptyBorder(4, 0, 0, 0));
            if (whyNot == null && entry.kind == ModList.Kind.TEXTURE_PACK) {
                TexturePacks.Pack installed = null;
                // The installed pack is found by matching its recorded source against the entry's
                // ref. If several match, the last one in the list is used.
                for (TexturePacks.Pack pack : TexturePacks.list(paths.texturePacks(), game))
                    if (pack.from.equals(entry.ref())) installed = pack;
                final TexturePacks.Pack existing = installed;
                PcWidgets.Btn add;
                if (installed == null) {
                    add = new PcWidgets.Btn("Add", true, new Runnable() {
                        public void run() {
                            addFromList(game, entry, null);
                        }
                    });
                    add.setEnabled(!busy);
                } else if (list.newer(entry.ref(), installed.version) != null) {
                    add = new PcWidgets.Btn("Update to " + entry.version, true, new Runnable() {
                        public void run() {
                            addFromList(game, entry, existing);
                        }
                    });
                    add.setEnabled(!busy);
                } else {
                    add = new PcWidgets.Btn("Added", false, new Runnable() {
                        public void run() {
                        }
                    });
                    add.setEnabled(false);
                }
                actionsRow.add(PcWidgets.weighted(add, 1));
            }
            actionsRow.add(PcWidgets.weighted(new PcWidgets.Btn("Its page", false, new Runnable() {
                public void run() {
                    browse(entry.page);
                }
            }), 1));
            card.add(actionsRow);
            shown++;
        }
        // shown counts the entries listed in full, so this note appears even when flat-screen
        // entries exist.
        if (shown == 0) {
            card.add(PcWidgets.gap(6));
            card.add(PcWidgets.text("No texture packs or VR mods for " + names[browseGame] + " in the lists yet. A pack's .zip you have can be added above (Add a texture pack).", 13, PcArtwork.MUTED, false));
        }
        if (!flat.isEmpty()) {
            card.add(PcWidgets.gap(10));
            card.add(PcWidgets.text(flat.size() + " of OpenGOAL's own mods for " + names[browseGame] + " are flat screen only: whole games of their own, without VR. Play them with the OpenGOAL launcher.", 13, PcArtwork.MUTED, false));
            JPanel toggle = PcWidgets.row(6);
            toggle.setBorder(new EmptyBorder(4, 0, 0, 0));
            toggle.add(PcWidgets.weighted(new PcWidgets.Btn(browseFlat ? "Hide them" : "Show them", false, new Runnable() {
                public void run() {
                    browseFlat = !browseFlat;
                    redraw();
                }
            }), 1));
            card.add(toggle);
            if (browseFlat) for (ModList.Entry entry : flat) {
                card.add(PcWidgets.gap(6));
                card.add(PcWidgets.text(entry.line() + "  ·  Flat screen only", 13, PcArtwork.INK, true));
                // Long descriptions are cut to 217 characters plus "...", 220 characters in all.
                if (!entry.description.isEmpty())
                    card.add(PcWidgets.text(entry.description.length() > 220 ? entry.description.substring(0, 217) + "..." : entry.description, 12, PcArtwork.MUTED, false));
                JPanel linkRow = PcWidgets.row(6);
                linkRow.setBorder(new EmptyBorder(2, 0, 0, 0));
                linkRow.add(PcWidgets.weighted(new PcWidgets.Btn("Its page", false, new Runnable() {
                    public void run() {
                        browse(entry.page);
                    }
                }), 1));
                card.add(linkRow);
            }
        }
        return card;
    }

    /** Downloads a list entry and files it as a pack; if installed is given it
        updates that pack instead. */
    private void addFromList(final String game, final ModList.Entry entry, final TexturePacks.Pack installed) {
        if (packBusy) return;
        packBusy = true;
        modsNote = "Downloading " + entry.line() + "...";
        redraw();
        new Thread(new Runnable() {
            public void run() {
                File download = null;
                try {
                    download = ModList.download(entry, "DalreToVR-launcher/" + PcBuild.VERSION, paths.modDownloads());
                    modsNote = "Adding " + entry.line() + "...";
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            redraw();
                        }
                    });
                    // The pack store is given the entry's key plus .zip as the name, not the
                    // downloaded file's name.
                    String name = entry.key + ".zip";
                    TexturePacks.Pack done;
                    try (InputStream content = new FileInputStream(download)) {
                        // With no installed pack it adds a new one; otherwise it replaces the
                        // given pack's content, keeping its id.
                        if (installed == null) done = TexturePacks.add(paths.texturePacks(), game, content, name, entry);
                        else done = TexturePacks.update(paths.texturePacks(), game, installed.id, content, name, entry);
                    }
                    modsNote = (installed == null ? "Added " : "Updated to ") + done.line() + ".";
                    log("texture pack " + (installed == null ? "added" : "updated") + " for " + game + " from " + entry.ref() + " " + entry.version + ": " + done.id);
                } catch (IOException failure) {
                    modsNote = "Could not add " + entry.name + ": " + failure.getMessage();
                } finally {
                    if (download != null && download.isFile() && !download.delete()) download.deleteOnExit();
                    packBusy = false;
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            redraw();
                        }
                    });
                }
            }
        }, "mod-download").start();
    }

    /**
     * Writes both values and the version. A failure is only logged, so typing never brings up an
     * error dialog.
     */
    private void saveParty() {
        try {
            VrOptions.writeParty(VrOptions.partyFile(paths.config()), partyName, partyServer, PcBuild.VERSION);
        } catch (IOException failure) {
            log("party.txt: " + failure.getMessage());
        }
    }

    /** The controls from the release's controls.md, with each controller type's differences. */
    private void showControls() {
        // The same parser reads controls.md into sections, from which the controller type names,
        // the PC notes, the per-type differences and the common sections are all taken.
        List<ControlsHelp.Section> sections = ControlsHelp.parse(readText("controls.md"));
        List<String> names = ControlsHelp.controllerTypes(sections);
        PcWidgets.Card card = card();
        card.add(PcWidgets.text("Your controllers", 16, PcArtwork.INK, true));
        List<String> notes = ControlsHelp.pcNotes(sections);
        // The first PC note, if any, is added to the opening sentence; the remaining notes follow
        // the differences line.
        card.add(PcWidgets.text("The same in all three games. " + (notes.isEmpty() ? "" : notes.get(0)), 13, PcArtwork.MUTED, false));
        // Controller type buttons go two to a row; with five types the rows hold 2, 2 and 1.
        for (int row = 0; row < names.size(); row += 2) {
            JPanel line = PcWidgets.row(6);
            line.setBorder(new EmptyBorder(6, 0, 0, 0));
            for (int i = row; i < Math.min(row + 2, names.size()); i++) {
                final int type = i;
                PcWidgets.Btn button = new PcWidgets.Btn(names.get(i), false, new Runnable() {
                    public void run() {
                        controller = type;
                        redraw();
                    }
                });
                if (controller == i) button.chosen();
                line.add(PcWidgets.weighted(button, 1));
            }
            card.add(line);
        }
        // The differences are asked for the chosen controller index, and the sections common to
        // every type follow as separate cards.
        String differences = ControlsHelp.differences(sections, controller);
        card.add(PcWidgets.gap(6));
        card.add(PcWidgets.text("Differences from the tables below: " + differences, 15, PcArtwork.ACCENT, false));
        for (int i = 1; i < notes.size(); i++) card.add(PcWidgets.text(notes.get(i), 13, PcArtwork.MUTED, false));
        page.add(card);
        for (ControlsHelp.Section section : ControlsHelp.common(sections)) page.add(sectionCard(section));
    }

    /**
     * Headings of level 2 or lower get the larger 18-point size. A part is either a paragraph
     * (String) or, otherwise, taken to be a Table, whose header row and body rows each become a
     * row panel.
     */
    private PcWidgets.Card sectionCard(ControlsHelp.Section section) {
        PcWidgets.Card card = card();
        card.add(PcWidgets.text(section.title, section.level <= 2 ? 18 : 16, PcArtwork.ACCENT, true));
        for (Object part : section.parts) {
            if (part instanceof String) {
                card.add(PcWidgets.text((String) part, 14, PcArtwork.INK, false));
            } else {
                ControlsHelp.Table table = (ControlsHelp.Table) part;
                card.add(tableRow(table.header, true));
                for (String[] row : table.rows) card.add(tableRow(row, false));
            }
        }
        return card;
    }

    /**
     * The last column gets weight 3 and the others 1.2, so with three cells the shares are 1.2,
     * 1.2 and 3 out of 5.4. Header cells are muted. In body rows the first cell, and both cells of
     * a two-column row, are in ink, the last cell is muted and middle cells are accented. The
     * first cell and every header cell are bold.
     */
    private static JPanel tableRow(String[] cells, boolean header) {
        JPanel row = PcWidgets.row(10);
        row.setBorder(new EmptyBorder(header ? 8 : 4, 0, header ? 2 : 4, 0));
        for (int i = 0; i < cells.length; i++) {
            float weight = i == cells.length - 1 ? 3 : 1.2f;
            Color color = header ? PcArtwork.MUTED : i == 0 || cells.length == 2 ? PcArtwork.INK : i == cells.length - 1 ? PcArtwork.MUTED : PcArtwork.ACCENT;
            row.add(PcWidgets.weighted(PcWidgets.text(cells[i], header ? 12 : 14, color, i == 0 || header), weight));
        }
        return row;
    }

    // ---- Logs & Credits -----------------------------------------------

    private void showLogs() {
        PcWidgets.Card card = card();
        card.add(PcWidgets.text("Logs for a bug report", 18, PcArtwork.ACCENT, true));
        card.add(PcWidgets.text("One button gathers everything a report needs into one zip in your Downloads folder: the games' newest logs, each set-up's, your VR options and the launcher's own. Post it with what you were doing in the project's Discord or GitHub issues. Nothing else of yours is in it.", 15, PcArtwork.INK, false));
        card.add(PcWidgets.gap(8));
        JPanel buttons = PcWidgets.row(6);
        buttons.add(PcWidgets.weighted(new PcWidgets.Btn("Gather the logs", true, new Runnable() {
            public void run() {
                try {
                    logsZip = PcLogs.gather(paths);
                    // The note names the logs folder as the zip's location, and that same folder
                    // is what openFolder opens.
                    logsNote = "Made " + logsZip.getName() + " in " + paths.logs + ".";
                    log("logs gathered: " + logsZip.getName());
                    openFolder(paths.logs);
                } catch (IOException failure) {
                    logsNote = "Could not make the zip: " + failure.getMessage();
                }
                redraw();
            }
        }), 2));
        buttons.add(PcWidgets.weighted(new PcWidgets.Btn("Open the logs folder", false, new Runnable() {
            public void run() {
                openFolder(paths.logs);
            }
        }), 1));
        card.add(buttons);
        if (!logsNote.isEmpty()) card.add(PcWidgets.text(logsNote, 14, PcArtwork.GOOD, false));
        page.add(card);

        PcWidgets.Card where = card();
        where.add(PcWidgets.text("Where things are", 16, PcArtwork.INK, true));
        where.add(PcWidgets.text("Your set-up, saves and choices: " + paths.home + "\nLogs and the zips: " + paths.logs + "\nAn update keeps all of them.", 14, PcArtwork.MUTED, false));
        page.add(where);
    }

    /**
     * credits.md goes through the same parser as controls.md, so its headings, paragraphs and
     * tables become section cards. The licence text is made selectable.
     */
    private void showCredits() {
        for (ControlsHelp.Section section : ControlsHelp.parse(readText("credits.md"))) page.add(sectionCard(section));
        PcWidgets.Card card = card();
        card.add(PcWidgets.text("Open-source licences", 16, PcArtwork.INK, true));
        card.add(PcWidgets.selectable(readText("third_party_notices.txt").trim(), 12, PcArtwork.MUTED));
        page.add(card);
    }

    // ---- Self-test and screenshots ------------------------------------

    /** --self-test: checks the release's texts and game files without a window. */
    static List<String> selfTest(PcPaths paths) {
        List<String> problems = new ArrayList<String>();
        for (String name : new String[]{"whats_new.txt", "controls.md", "credits.md", "third_party_notices.txt"}) {
            if (PcPaths.read(new File(paths.texts(), name)).trim().isEmpty()) problems.add("texts/" + name + " is missing or empty");
        }
        List<ControlsHelp.Section> sections = ControlsHelp.parse(PcPaths.read(new File(paths.texts(), "controls.md")));
        // These minimums mirror what the Controls tab needs from controls.md: controller type
        // names and common sections.
        if (ControlsHelp.controllerTypes(sections).size() < 4 || ControlsHelp.common(sections).size() < 3)
            problems.add("controls.md has not the controllers and the sections the Controls tab shows");
        boolean credited = false;
        for (ControlsHelp.Section section : ControlsHelp.parse(PcPaths.read(new File(paths.texts(), "credits.md"))))
            for (Object part : section.parts)
                if (part instanceof ControlsHelp.Table && ((ControlsHelp.Table) part).rows.size() >= 3) credited = true;
        if (!credited) problems.add("credits.md has no credits table");
        // Each listed file must exist as a regular file in the game folder.
        for (String file : new String[]{"gk.exe", "extractor.exe", "openxr_loader.dll", "SDL3.dll",
                "vcruntime140.dll", "msvcp140.dll"}) {
            if (!new File(paths.gameFolder(), file).isFile()) problems.add("game/" + file + " is missing");
        }
        for (String part : PcPaths.TEMPLATE_PARTS) {
            if (!new File(paths.template(), part).isDirectory()) problems.add("game/data/" + part + " is missing");
        }
        for (String game : VrOptions.GAMES) {
            for (String folder : new String[]{"goal_src/" + game, "decompiler/config/" + game, "game/assets/" + game}) {
                if (!new File(paths.template(), folder).isDirectory()) problems.add("game/data/" + folder + " is missing");
            }
        }
        if (!new File(paths.template(), "game/graphics/opengl_renderer/shaders").isDirectory())
            problems.add("game/data/game/graphics/opengl_renderer/shaders is missing");
        PcSetup.GameCode code = PcSetup.gameCode(paths);
        // The id must be exactly 64 lower-case hex digits, and data must be one or more decimal
        // digits.
        if (!code.id.matches("[0-9a-f]{64}") || !code.data.matches("[0-9]+"))
            problems.add("game/data/game-code.txt is missing or has no id and data version (an update would build every game again)");
        return problems;
    }

    /**
     * --render: paints one tab into a PNG without showing the window, with the
     * desktop's font rendering hints.
     */
    private void render(int tab, File png, int width, int height) throws IOException {
        frame = new JFrame(TITLE);
        buildFrame();
        frame.setContentPane(root);
        // Sized before the tab is built and again afterwards. The frame is never shown, so all
        // layout is driven by hand below.
        root.setSize(width, height);
        showTab(tab);
        root.setSize(width, height);
        layoutAll(root);
        layoutAll(root); // twice: nested panels (the buttons on a card) settle on a second pass
        final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D out = image.createGraphics();
        // Uses the desktop's text anti-aliasing hints when the toolkit provides them as a Map;
        // otherwise the default hints apply.
        Object hints = Toolkit.getDefaultToolkit().getDesktopProperty("awt.font.desktophints");
        if (hints instanceof Map) out.addRenderingHints((Map<?, ?>) hints);
        // printAll paints the whole hierarchy into the image even though no window is on screen.
        root.printAll(out);
        out.dispose();
        ImageIO.write(image, "png", png);

        // showTab starts the watcher on the Play tab while a set-up or a game is live, so it is
        // stopped once the PNG is written.
        watcher.stop();
    }

    /**
     * Lays out from the top down, because each child gets its size from its parent's doLayout
     * before it arranges its own children.
     */
    private static void layoutAll(Container box) {
        box.doLayout();
        for (Component child : box.getComponents())
            if (child instanceof Container) layoutAll((Container) child);
    }

    /**
     * Like Runnable but allowed to throw IOException, so packChange can catch the failure and turn
     * it into the Mods note.
     */
    private interface PackStep {
        void run() throws IOException;
    }
}
