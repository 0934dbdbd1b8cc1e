/* Sets built from arrays. */
package unnamed;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Keeps the items in array order and drops repeats, as a LinkedHashSet does.
 */
public final class ArraySets {
    public static Set setOf(String[] items) {
        return new LinkedHashSet(Arrays.asList(items));
    }
}
