/*
 * Always throws IllegalArgumentException whose message is message, o1 and o2 joined with no
 * separators.
 */
package unnamed;

/** Throws IllegalArgumentException. */
public final class TwoValueThrower {

    public static void throwWithTwoValues(String message, Object o1, Object o2) {
        throw new IllegalArgumentException(new StringBuilder(message).append(o1).append(o2).toString());
    }
}
