package dev.dalreto.vr;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Build the one zip a player sends when something goes wrong: the newest game and launcher
 * logs, the saved settings, and a summary of what this PC has and hasn't set up. Every log is cut
 * to its newest bytes so the file stays sendable.
 */
final class PcLogs {
  private PcLogs() {}

  static File gather(PcPaths paths) throws IOException {
    paths.logs.mkdirs();
    // The stamp has no colons, so it is valid in Windows file names; two gathers in the same
    // second write to the same file.
    String stamp = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss").format(new Date());
    File out = new File(paths.logs, "DalreToVR-logs-" + stamp + ".zip");
    // Closing the zip writes its central directory, and the file cannot be read without it.
    try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(out))) {
      add(zip, "summary.txt", summary(paths).getBytes(StandardCharsets.UTF_8));
      for (File log : newest(paths.gameLogs(), ".log", 6)) {
        addFile(zip, "game-logs/" + log.getName(), log);
      }
      // The zips themselves land in this folder too, but the ".log" filter keeps them out.
      for (File log : newest(paths.logs, ".log", 6)) {
        addFile(zip, "launcher-logs/" + log.getName(), log);
      }
      for (String game : VrOptions.GAMES) {
        File vr = paths.vrOptions(game);
        if (vr.isFile()) addFile(zip, "settings/" + game + "-vr-options.txt", vr);
        // pc-settings.gc is looked for beside the VR options file.
        File gc = new File(vr.getParentFile(), "pc-settings.gc");
        if (gc.isFile()) addFile(zip, "settings/" + game + "-pc-settings.gc", gc);
      }
      // launcher.log lives in home, not in the logs folder, so it is added separately.
      if (paths.launcherLog().isFile()) {
        addFile(zip, "launcher.log", paths.launcherLog());
      }
    }
    return out;
  }

  /** What the player is holding, in words: version, system, and each game's setup state. */
  static String summary(PcPaths paths) {
    StringBuilder out = new StringBuilder();
    out.append("Jak and Daxter VR (PC) ").append(PcBuild.VERSION).append('\n');
    out.append("Windows: ").append(System.getProperty("os.name")).append(' ')
        .append(System.getProperty("os.version")).append(' ')
        .append(System.getProperty("os.arch")).append('\n');
    out.append("Java: ").append(System.getProperty("java.version")).append('\n');
    out.append("Processors: ").append(Runtime.getRuntime().availableProcessors()).append('\n');
    for (int i = 0; i < VrOptions.GAMES.length; i++) {
      String game = VrOptions.GAMES[i];
      out.append(VrOptions.GAME_NAMES[i]).append(": ");
      switch (PcSetup.status(paths, game)) {
        case READY:
          out.append("set up");
          if (!PcBuild.VERSION.equals(PcSetup.builtBy(paths, game))) {
            out.append(" (built by ").append(PcSetup.builtBy(paths, game))
                .append(", the same game code)");
          }
          break;
        case OUTDATED:
          out.append("set up with ").append(PcSetup.builtBy(paths, game))
              .append(", to build again");
          break;
        default:
          out.append("not set up");
          break;
      }
      File info = new File(paths.extracted(game), "buildinfo.json");
      if (info.isFile()) {
        // The disc's build info, squeezed onto one line.
        out.append("; disc ").append(PcPaths.read(info).replaceAll("\\s+", " ").trim());
      }
      out.append('\n');
    }
    return out.toString();
  }

  /** The newest files whose names end with the given extension, at most count of them. */
  private static List<File> newest(File folder, String extension, int count) {
    File[] all = folder.listFiles((dir, name) -> name.endsWith(extension));
    // A missing or unreadable folder gives null, which becomes an empty list.
    if (all == null) return new ArrayList<>();
    List<File> found = new ArrayList<>(Arrays.asList(all));
    // Files are sorted newest first by modification time, and the first count of them are kept.
    found.sort(Comparator.comparingLong(File::lastModified).reversed());
    return found.subList(0, Math.min(count, found.size()));
  }

  /** Logs are cut to their newest 32 MB before they go into the zip. */
  private static void addFile(ZipOutputStream zip, String name, File file) throws IOException {
    // The limit is 32 MiB (33,554,432 bytes), and only the tail is read.
    long limit = 32L << 20;
    byte[] bytes;
    try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
      bytes = new byte[(int) Math.min(in.length(), limit)];
      in.seek(in.length() - bytes.length);
      in.readFully(bytes);
    }
    add(zip, name, bytes);
  }

  private static void add(ZipOutputStream zip, String name, byte[] bytes) throws IOException {
    // Entry names must be unique in a zip, and the folder prefixes keep game and launcher logs of
    // the same name apart.
    zip.putNextEntry(new ZipEntry(name));
    zip.write(bytes);
    zip.closeEntry();
  }
}
