/*
 * Throws a NullPointerException with the given message, so a call never returns normally.
 */
package unnamed;

public final class NullThrower {
    public static void throwNullPointer(String message) {
        throw new NullPointerException(message);
    }
}
