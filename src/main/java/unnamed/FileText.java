/* Reads and writes whole files as UTF-8 text. */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public final class FileText {
    /**
     * Decodes the whole file as UTF-8; a missing file throws an IOException.
     */
    public static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }

    public static void write(File file, String text) throws IOException {
        // Creates the file, or truncates it first, so the old text is replaced rather than
        // appended to.
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
    }
}
