/*
 * Gives callers a one-line way to throw a bare IllegalArgumentException, whatever the argument.
 */
package unnamed;

/** Throws IllegalArgumentException. */
public final class MessagelessArgumentThrower {

    public static void throwIllegalArgument(Object o) {
        // The argument is ignored; the exception carries no message.
        throw new IllegalArgumentException();
    }
}
