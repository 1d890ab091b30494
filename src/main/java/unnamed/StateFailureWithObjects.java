package unnamed;

/**
 * Helper to construct and throw an IllegalStateException from three combined values.
 */
public final class StateFailureWithObjects {

    /**
     * Throws an IllegalStateException whose message combines {@code prefix},
     * {@code builder} and {@code view}.
     */
    public static void throwIllegalState(String prefix, Object builder, Object view) {
        // Both objects are appended by their toString text, and null prints as "null". No
        // separators are inserted.
        throw new IllegalStateException(new StringBuilder(prefix)
                .append(builder).append(view).toString());
    }
}
