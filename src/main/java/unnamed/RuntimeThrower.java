/*
 * Throws a RuntimeException with the given message, so a call never returns normally.
 */
package unnamed;

public final class RuntimeThrower {
    public static void throwRuntime(String message) {
        throw new RuntimeException(message);
    }
}
