/* The size to give a list built from an Iterable: its own size when known, else 10. */
package unnamed;

import java.util.Collection;

public final class CollectionSize {
    public static int of(Iterable items) {
        return items instanceof Collection ? ((Collection) items).size() : 10;
    }
}
