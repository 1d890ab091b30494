/*
 * Throws an IllegalStateException with the value appended straight after the message; a null value
 * appends "null".
 */
package unnamed;

public final class ObjectStateThrower {
    public static void throwIllegalState(String message, Object value) {
        throw new IllegalStateException(new StringBuilder(message)
                .append(value)
                .toString());
    }
}
