/* Throws the errors the service reports by message. */
package unnamed;

public final class Errors {
    public static void fail(String message) {
        throw new IllegalStateException(message);
    }

    public static void noBranchMatched() {
        throw new IllegalStateException("no branch matched");
    }
}
