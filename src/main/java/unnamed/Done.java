/* The empty success value. */
package unnamed;

public final class Done {
    public static final Done INSTANCE = new Done();

    private Done() {
    }
}
