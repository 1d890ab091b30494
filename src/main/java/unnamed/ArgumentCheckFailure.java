package unnamed;

/**
 * Helpers to construct and throw an IllegalArgumentException for invalid argument checks.
 */
public final class ArgumentCheckFailure {

    /**
     * Throws an IllegalArgumentException combining {@code prefix}, {@code current} and
     * {@code maximum}.
     *
     * @param prefix leading portion of the message
     * @param current value appended after the prefix
     * @param maximum value appended last
     */
    public static void throwIllegalArgument(String prefix, int current, Object maximum) {
        // Parts are joined with no separators, so the prefix carries its own spacing. e.g. "size
        // ", 5, "/4" gives "size 5/4".
        throw new IllegalArgumentException(new StringBuilder(prefix)
                .append(current).append(maximum).toString());
    }
}
