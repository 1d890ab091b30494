/*
 * Wraps any throwable, checked or not, in a new RuntimeException and throws it.
 */
package unnamed;

public final class UncheckedThrower {
    public static void rethrowUnchecked(Throwable throwable) {
        throw new RuntimeException(throwable);
    }
}
