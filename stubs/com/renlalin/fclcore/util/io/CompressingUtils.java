// Stand-in for the launcher framework's CompressingUtils, written from its callers in this app:
// finds the charset a zip's entry names are written in.
package com.renlalin.fclcore.util.io;

import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public final class CompressingUtils {
    private CompressingUtils() {}

    /** UTF-8 when every entry name decodes as UTF-8, else ISO-8859-1 (which decodes any bytes). */
    public static Charset findSuitableEncoding(Path zip) throws IOException {
        try {
            new ZipFile(zip.toFile(), StandardCharsets.UTF_8).close(); // opening checks every entry name
            return StandardCharsets.UTF_8;
        } catch (ZipException | IllegalArgumentException notUtf8) {
            // not UTF-8, or not a zip at all: in the latter case the second open throws
            new ZipFile(zip.toFile(), StandardCharsets.ISO_8859_1).close();
            return StandardCharsets.ISO_8859_1;
        }
    }
}
