package unnamed;

/**
 * Helpers to construct and throw an IndexOutOfBoundsException combining four values.
 */
public final class IndexRangeFailure {

    /**
     * Throws an IndexOutOfBoundsException combining {@code prefix}, {@code index},
     * {@code separator} and {@code size}.
     */
    public static void throwIndexOutOfBounds(String prefix, int index, Object separator, int size) {
        // The separator carries any spacing. e.g. "Index ", 5, ", size: ", 3 gives "Index 5, size:
        // 3".
        throw new IndexOutOfBoundsException(new StringBuilder(prefix)
                .append(index).append(separator).append(size).toString());
    }
}
