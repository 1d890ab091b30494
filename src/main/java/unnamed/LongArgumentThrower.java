/*
 * Throws an IllegalArgumentException joining the message, value and detail with no separators; a
 * null detail appends the text "null".
 */
package unnamed;

public final class LongArgumentThrower {
    public static void throwInvalidArgument(String message, long value, Object detail) {
        throw new IllegalArgumentException(new StringBuilder(message)
                .append(value)
                .append(detail)
                .toString());
    }
}
