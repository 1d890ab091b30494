package unnamed;

/**
 * Helper to wrap a Throwable in a RuntimeException with a message.
 */
public final class RuntimeWrapper {

    /**
     * Throws a RuntimeException with the given message wrapping {@code cause}.
     */
    public static void throwRuntime(String pMessage, Throwable pCause) {
        // Message and cause are passed as given. RuntimeException accepts a null cause.
        throw new RuntimeException(pMessage, pCause);
    }
}
