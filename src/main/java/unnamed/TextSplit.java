/* Splits text at any of the given characters, keeping empty parts. */
package unnamed;

import java.util.ArrayList;
import java.util.List;

public final class TextSplit {
    /**
     * Example: "a,,b." split at '.' and ',' gives ["a", "", "b", ""]; an empty text gives [""].
     */
    public static List<String> split(String text, char[] delimiters) {
        List<String> parts = new ArrayList<>();
        String separators = new String(delimiters);
        int start = 0;
        for (int i = 0; i < text.length(); i++) {
            if (separators.indexOf(text.charAt(i)) >= 0) {
                parts.add(text.substring(start, i));
                start = i + 1;
            }
        }
        // The part after the last delimiter is always added, even when empty.
        parts.add(text.substring(start));
        return parts;
    }
}
