/*
 * Keeps string settings in memory, loaded from a Properties file at construction, and writes the
 * whole set back after each put. A missing file starts empty, and an unreadable or malformed one
 * is discarded and also starts empty. Reads and puts are synchronized on the instance, so a put's
 * save also runs under that lock.
 */
package dev.dalreto.vr;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/** Small key/value settings file in java.util.Properties format, written through a temporary file on every change. */
final class Prefs {
    private final File file;
    private final Properties values = new Properties();

    Prefs(File file) {
        this.file = file;
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                values.load(in);
            } catch (IOException | IllegalArgumentException bad) {
                // A partly loaded file is cleared so that no half-read set of values remains; the
                // next save overwrites the file.
                values.clear();
            }
        }
    }

    synchronized String getString(String key, String fallback) {
        return values.getProperty(key, fallback);
    }

    synchronized boolean getBoolean(String key, boolean fallback) {
        String stored = values.getProperty(key);
        // Boolean.parseBoolean reads any value other than a case-insensitive "true" as false, so a
        // corrupt value gives false, not the fallback.
        return stored == null ? fallback : Boolean.parseBoolean(stored);
    }

    synchronized long getLong(String key, long fallback) {
        try {
            String stored = values.getProperty(key);
            // A value that is not a valid long yields the fallback instead of throwing.
            return stored == null ? fallback : Long.parseLong(stored);
        } catch (NumberFormatException bad) {
            return fallback;
        }
    }

    synchronized Prefs putString(String key, String value) {
        values.setProperty(key, value);
        // Every put saves at once, so a series of puts rewrites the whole file each time.
        save();
        return this;
    }

    /**
     * Not synchronized itself; putString takes the lock.
     */
    Prefs putBoolean(String key, boolean value) {
        return putString(key, Boolean.toString(value));
    }

    Prefs putLong(String key, long value) {
        return putString(key, Long.toString(value));
    }

    private void save() {
        File parent = file.getAbsoluteFile().getParentFile();
        // The result of mkdirs is ignored; if the folder cannot be made, the write below fails and
        // is reported.
        parent.mkdirs();
        // Writing a sibling file and then moving it over the target means a failure mid-write
        // leaves the old settings file whole.
        File temporary = new File(parent, file.getName() + ".part");
        try {
            try (OutputStream out = Files.newOutputStream(temporary.toPath())) {
                values.store(out, "Jak and Daxter VR (PC)");
            }
            try {
                Files.move(temporary.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException noAtomicMove) {
                Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException e) {
            // Failures are only printed, and the in-memory values keep the change, so later reads
            // still see it.
            System.err.println("cannot keep " + file + ": " + e);
        }
    }
}
