/*
 * Throws an IllegalArgumentException carrying the given message, so a call never returns normally.
 */
package unnamed;

public final class ArgumentThrower {
    public static void throwInvalidArgument(String message) {
        throw new IllegalArgumentException(message);
    }
}
