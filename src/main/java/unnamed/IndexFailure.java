package unnamed;

/**
 * Helpers to construct and throw an IndexOutOfBoundsException combining three values.
 */
public final class IndexFailure {

    /**
     * Throws an IndexOutOfBoundsException whose message combines {@code prefix},
     * {@code index} and {@code suffix}.
     */
    public static void throwIndexOutOfBounds(String prefix, int index, Object suffix) {
        // Joined without separators. e.g. "Index ", 2, " is out of range" gives "Index 2 is out of
        // range".
        throw new IndexOutOfBoundsException(new StringBuilder(prefix)
                .append(index).append(suffix).toString());
    }
}
