/* The shared empty set. */
package unnamed;

import java.util.Collections;
import java.util.Set;

public final class NoEntries {
    public static final Set SET = Collections.emptySet();
}
