/* List concatenation and joining. In joinToString, flags mark the arguments left at their defaults. */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

public final class CollectionOps {
    /**
     * Returns a new list sized for both inputs, holding all of a in order and then all of b;
     * neither input is changed.
     */
    public static List plus(Collection a, Collection b) {
        ArrayList result = new ArrayList(a.size() + b.size());
        result.addAll(a);
        result.addAll(b);
        return result;
    }

    /**
     * Flag 0x1 forces the separator to ", ", 0x2 and 0x4 blank the prefix and postfix (a null one
     * is blanked too), and 0x20 ignores transform and uses String.valueOf. For example, items 1
     * and 2 with flags 0x7 give "1, 2".
     */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, Function transform, int flags) {
        if ((flags & 0x1) != 0) {
            separator = ", ";
        }
        if ((flags & 0x2) != 0 || prefix == null) {
            prefix = "";
        }
        if ((flags & 0x4) != 0 || postfix == null) {
            postfix = "";
        }
        StringBuilder text = new StringBuilder(prefix);
        int count = 0;
        for (Object item : items) {
            // count starts at 0, so the separator goes only between items and never before the
            // first.
            if (count++ > 0) {
                text.append(separator);
            }
            text.append(transform != null && (flags & 0x20) == 0 ? (CharSequence) transform.apply(item) : String.valueOf(item));
        }
        return text.append(postfix).toString();
    }
}
