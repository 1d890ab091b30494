/*
 * Holds a static method with an empty body, so calling it has no effect.
 */
package unnamed;

public final class NoOpHelper {
    public static void noOp() {
    }
}
