package unnamed;

/**
 * Helpers to construct and throw an IndexOutOfBoundsException combining five values.
 */
public final class IndexCheckFailure {

    /**
     * Throws an IndexOutOfBoundsException combining the given values.
     *
     * @param prefix leading portion of the message
     * @param index the offending index
     * @param mid text appended after the index
     * @param size size value appended after {@code mid}
     * @param tail text appended last
     */
    public static void throwIndexOutOfBounds(String prefix, int index, Object mid, int size,
            Object tail) {
        // Five parts are joined with no separators. e.g. "Index ", 7, " out of bounds for size ",
        // 3, "." gives "Index 7 out of bounds for size 3.".
        throw new IndexOutOfBoundsException(new StringBuilder(prefix)
                .append(index).append(mid).append(size).append(tail).toString());
    }
}
