/* Rethrows the exception of a failed result, unchanged. */
package unnamed;

public final class FailureCheck {
    public static void throwOnFailure(Object value) {
        Throwable error = Results.exceptionOf(value);
        if (error != null) {
            FailureCheck.<RuntimeException>rethrow(error);
        }
    }

    private static <T extends Throwable> void rethrow(Throwable error) throws T {
        throw (T) error;
    }
}
