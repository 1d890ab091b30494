package unnamed;

/**
 * Helper to construct and throw an IllegalArgumentException from a prefix and value.
 */
public final class SimpleArgumentFailure {

    /**
     * Throws an IllegalArgumentException whose message combines {@code prefix} and {@code value}.
     */
    public static void throwIllegalArgument(String prefix, Object value) {
        // A null value prints as "null". A null prefix throws NullPointerException instead.
        throw new IllegalArgumentException(new StringBuilder(prefix).append(value).toString());
    }
}
