package unnamed;

/**
 * Helper to construct and throw an IllegalArgumentException with four combined values.
 */
public final class ArgumentFailure {

    /**
     * Throws an IllegalArgumentException whose message combines {@code prefix},
     * {@code field}, {@code separator} and {@code value}.
     */
    public static void throwIllegalArgument(String prefix, Object field, Object separator,
            Object value) {
        // All four parts are joined as they are. e.g. "Invalid ", "mode", ": ", 3 gives "Invalid
        // mode: 3".
        throw new IllegalArgumentException(new StringBuilder(prefix)
                .append(field).append(separator).append(value).toString());
    }
}
