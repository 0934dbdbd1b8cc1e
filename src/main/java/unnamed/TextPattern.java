/* A compiled regular expression. */
package unnamed;

import java.util.regex.Pattern;

public final class TextPattern {
    public final Pattern pattern;

    public TextPattern(String regex) {
        // Compiled once so that matches and replace reuse it; an invalid regex throws from the
        // constructor.
        this.pattern = Pattern.compile(regex);
    }

    public boolean matches(String text) {
        // The whole text must match, not just a part of it.
        return pattern.matcher(text).matches();
    }

    public String replace(String text, String replacement) {
        return pattern.matcher(text).replaceAll(replacement);
    }
}
