/* The ints from first to last inclusive, by step; a negative step counts down. */
package unnamed;

import java.util.NoSuchElementException;

public final class IntStepRange implements Iterable<Integer> {
    public final int first;
    public final int last;
    public final int step;

    public IntStepRange(int first, int last, int step) {
        this.first = first;
        this.last = last;
        this.step = step;
    }

    @Override
    public IntCursor iterator() {
        return new IntCursor() {
            // next starts at first and moves by step after each value handed out.
            int next = first;

            @Override
            public boolean hasNext() {
                // Last is included in both directions. For example, first 5, last 1 and step -2
                // give 5, 3, 1.
                return step > 0 ? next <= last : next >= last;
            }

            @Override
            public int nextInt() {
                // Past the end it throws instead of returning a value beyond last.
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                int value = next;
                next += step;
                return value;
            }

            @Override
            public Integer next() {
                // Boxes the same value for callers that use it as an Iterator<Integer>.
                return nextInt();
            }
        };
    }
}
