package unnamed;

/**
 * Helper to construct and throw an IllegalArgumentException combining four values.
 */
public final class ArgumentFailureWithInts {

    /**
     * Throws an IllegalArgumentException combining {@code prefix}, {@code count},
     * {@code suffix} and {@code maxDepth}.
     */
    public static void throwIllegalArgument(String prefix, int count, Object suffix, int maxDepth) {
        // Joined without separators. e.g. "Depth ", 12, " exceeds max ", 10 gives "Depth 12
        // exceeds max 10".
        throw new IllegalArgumentException(new StringBuilder(prefix)
                .append(count).append(suffix).append(maxDepth).toString());
    }
}
