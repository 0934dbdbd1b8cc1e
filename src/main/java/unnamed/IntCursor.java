/* An iterator over ints that also hands them out unboxed. */
package unnamed;

import java.util.Iterator;

public interface IntCursor extends Iterator<Integer> {
    int nextInt();
}
