/* Small language helpers the service leans on. */
package unnamed;

import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class Lang {
    public static boolean same(Object a, Object b) {
        // Null-safe: two nulls are equal, and a null is never equal to a non-null.
        return Objects.equals(a, b);
    }

    public static List listOf(Object item) {
        // The list holds exactly one item and cannot be changed.
        return Collections.singletonList(item);
    }

    public static void indexOverflow() {
        throw new ArithmeticException("Index overflow has happened.");
    }
}
