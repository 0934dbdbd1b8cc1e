/* Hides UUIDs (user ids) and IPv4 addresses in text written to the log. */
package unnamed;

public final class LogRedactor {
    public static final TextPattern pattern = new TextPattern("\\b[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}\\b|\\b(?:\\d{1,3}\\.){3}\\d{1,3}\\b");

    public static String redact(String text) {
        return pattern.replace(text, "***");
    }
}
