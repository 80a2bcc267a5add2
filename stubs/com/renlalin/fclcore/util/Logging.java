// Stand-in for the launcher framework's Logging, written from its callers in this app:
// start(dir) picks <dir>/fcl.log and log(line) appends one line to it (written and closed per
// line, so it is always flushed). The other stand-ins log through it.
package com.renlalin.fclcore.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public final class Logging {
    private static Path file;

    private Logging() {}

    public static synchronized void start(Path dir) throws IOException {
        Files.createDirectories(dir);
        file = dir.resolve("fcl.log");
    }

    /** Appends one line to the log; does nothing before start() or when the file can't be written. */
    public static synchronized void log(String line) {
        if (file == null) return;
        try {
            Files.writeString(file, line + "\n", StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException ignored) {
            // logging never breaks the caller
        }
    }
}
