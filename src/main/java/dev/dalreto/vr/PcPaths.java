package dev.dalreto.vr;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Where everything the app reads or writes lives. Two roots: the app image and the per-user home
 * (DalreToVR under %LOCALAPPDATA%) in which everything the app produces is written. Each root can
 * be overridden through an environment variable.
 */
final class PcPaths {
  static final String EXE = "JakDaxterVR.exe";

  /** The app image: holds game/ and the texts. */
  final File install;

  /** User data: extracted game, compiled data, settings. */
  final File home;

  /**
   * Where log packages go: the Downloads folder when there is one, because that is where a player
   * looks for a file to send.
   */
  final File logs;

  PcPaths() {
    // home must be set before logs, because logsFolder falls back to it.
    this.install = installFolder();
    this.home = homeFolder();
    this.logs = logsFolder(home);
  }

  /** A fully explicit layout, with no environment lookups. */
  PcPaths(File install, File home, File logs) {
    this.install = install;
    this.home = home;
    this.logs = logs;
  }

  private static File installFolder() {
    String override = System.getenv("JAKQUESTVR_INSTALL");
    // Overrides are made absolute so they do not depend on the working directory later on.
    if (override != null && !override.isEmpty()) return new File(override).getAbsoluteFile();
    // jpackage's launcher publishes its own path, so the app image finds itself.
    String app = System.getProperty("jpackage.app-path");
    if (app != null && !app.isEmpty()) return new File(app).getAbsoluteFile().getParentFile();
    try {
      File jar =
          new File(PcPaths.class.getProtectionDomain().getCodeSource().getLocation().toURI());
      // This expects the jar to sit one folder below the app image.
      return jar.getParentFile().getParentFile(); // the folder above the jar's folder
    } catch (URISyntaxException | RuntimeException e) {
      // A null code source fails with a NullPointerException, which lands here too; the working
      // directory is then used.
      return new File(".").getAbsoluteFile();
    }
  }

  private static File homeFolder() {
    String override = System.getenv("JAKQUESTVR_HOME");
    if (override != null && !override.isEmpty()) return new File(override).getAbsoluteFile();
    String local = System.getenv("LOCALAPPDATA");
    if (local == null || local.isEmpty()) {
      // Without LOCALAPPDATA, the usual Windows location is rebuilt from user.home.
      local = System.getProperty("user.home") + File.separator + "AppData" + File.separator + "Local";
    }
    return new File(local, "DalreToVR");
  }

  private static File logsFolder(File home) {
    String override = System.getenv("JAKQUESTVR_LOGS");
    if (override != null && !override.isEmpty()) return new File(override).getAbsoluteFile();
    File downloads = new File(System.getProperty("user.home"), "Downloads");
    // When there is no Downloads folder, packages go under home instead.
    return downloads.isDirectory() ? new File(downloads, "DalreToVR") : new File(home, "logs");
  }

  // install-side ------------------------------------------------------------

  File gameFolder() {
    return new File(install, "game");
  }

  File gk() {
    return new File(gameFolder(), "gk.exe");
  }

  File extractor() {
    return new File(gameFolder(), "extractor.exe");
  }

  File template() {
    return new File(gameFolder(), "data");
  }

  /** The parts of the game's data template. */
  static final String[] TEMPLATE_PARTS = {"goal_src", "decompiler", "game", "custom_assets"};

  File texts() {
    return new File(install, "texts");
  }

  // home-side ---------------------------------------------------------------

  File data() {
    return new File(home, "data");
  }

  File config() {
    return new File(home, "config");
  }

  File vrOptions(String game) {
    return VrOptions.file(config(), game);
  }

  File extracted(String game) {
    // java.io.File turns the "/" into the platform separator.
    return new File(data(), "iso_data/" + game);
  }

  File compiled(String game) {
    return new File(data(), "out/" + game);
  }

  File readyMark(String game) {
    return new File(data(), "ready-" + game + ".txt");
  }

  File gameLogs() {
    return new File(data(), "log");
  }

  File updates() {
    return new File(home, "updates");
  }

  File texturePacks() {
    return new File(home, "texture-packs");
  }

  /** Saved combinations of texture packs. */
  File modLists() {
    return new File(home, "mod-lists");
  }

  /** Where downloaded mods go. */
  File modDownloads() {
    return new File(home, "mod-downloads");
  }

  /** A named preferences file in the home folder. */
  File prefs(String name) {
    return new File(home, name + ".properties");
  }

  File launcherLog() {
    return new File(home, "launcher.log");
  }

  /** The environment for the game: this process's own, without the test variables
   * (JAKVR_*, QUEST_SIM*), plus JAKVR=1. */
  Map<String, String> environment() {
    // System.getenv() cannot be modified, so it is copied before anything is removed.
    Map<String, String> env = new LinkedHashMap<>(System.getenv());
    for (String leak : new String[] {"QUEST_SIM", "QUEST_SIM_SCRIPT", "QUEST_SIM_OUT",
        "JAKVR_TEST_GUN", "JAKVR_BODY_TRACE", "JAKVR_CRASH_DUMP", "JAKVR_HIDE_TEST"}) {
      // Windows variable names ignore case, so every spelling of the name is removed.
      env.keySet().removeIf(key -> key.equalsIgnoreCase(leak));
    }
    env.put("JAKVR", "1");
    return env;
  }

  /** Is that path below this root (after symlink resolution)? */
  static boolean inside(File path, File root) {
    try {
      String rootPath = root.getCanonicalPath();
      String target = path.getCanonicalPath();
      // Appending the separator stops "C:\a\bc" from counting as inside "C:\a\b"; the root itself
      // counts as inside, and an unresolvable path counts as outside.
      return target.equals(rootPath) || target.startsWith(rootPath + File.separator);
    } catch (IOException e) {
      return false;
    }
  }

  /** A text file's content, or empty when missing or unreadable. */
  static String read(File file) {
    try {
      // An empty file and a missing one both come back as "".
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    } catch (IOException e) {
      return "";
    }
  }

  /** Recursive delete that refuses to follow symlinks out of the tree. */
  static void deleteRecursively(File file) {
    if (file == null) return;
    // This is checked before listFiles, which would otherwise list, and so delete, the link's
    // target.
    if (Files.isSymbolicLink(file.toPath())) {
      file.delete(); // delete the link itself, never what it points at
      return;
    }
    File[] children = file.listFiles();
    if (children != null) {
      for (File child : children) {
        deleteRecursively(child);
      }
    }
    // Failed deletes are ignored, so a folder whose child survives stays in place.
    file.delete();
  }
}
