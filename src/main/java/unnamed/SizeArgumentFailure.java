package unnamed;

/**
 * Helpers to construct and throw an IllegalArgumentException combining four values
 * without a trailing period.
 */
public final class SizeArgumentFailure {

    /**
     * Throws an IllegalArgumentException combining {@code prefix}, {@code current},
     * {@code separator} and {@code maximum}.
     */
    public static void throwIllegalArgument(String prefix, int current, Object separator,
            int maximum) {
        // No trailing period is added. e.g. "count ", 9, " exceeds ", 8 gives "count 9 exceeds 8".
        throw new IllegalArgumentException(new StringBuilder(prefix)
                .append(current).append(separator).append(maximum).toString());
    }
}
