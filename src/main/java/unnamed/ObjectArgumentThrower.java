/*
 * Throws an IllegalArgumentException with the index and value appended without separators; "bad ",
 * 2 and "x" give "bad 2x".
 */
package unnamed;

public final class ObjectArgumentThrower {
    public static void throwInvalidArgument(String message, int index, Object value) {
        throw new IllegalArgumentException(new StringBuilder(message)
                .append(index)
                .append(value)
                .toString());
    }
}
