package unnamed;

/**
 * Helper to construct and throw an IllegalStateException from a prefix and an index.
 */
public final class StateFailureWithInt {

    /**
     * Throws an IllegalStateException whose message combines {@code prefix} and {@code index}.
     */
    public static void throwIllegalState(String prefix, int index) {
        // The int is appended as decimal text. e.g. "Bad state at " with 3 gives "Bad state at 3".
        throw new IllegalStateException(new StringBuilder(prefix).append(index).toString());
    }
}
