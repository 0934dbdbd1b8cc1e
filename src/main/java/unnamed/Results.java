/* Reads the exception out of a result that may be a Failure. */
package unnamed;

public final class Results {
    public static Throwable exceptionOf(Object value) {
        return value instanceof Failure ? ((Failure) value).exception : null;
    }
}
