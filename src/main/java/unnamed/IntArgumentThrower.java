/*
 * Throws an IllegalArgumentException with the value appended to the message without a separator;
 * "size=" and 7 give "size=7".
 */
package unnamed;

public final class IntArgumentThrower {
    public static void throwInvalidArgument(String message, int value) {
        throw new IllegalArgumentException(new StringBuilder(message)
                .append(value)
                .toString());
    }
}
