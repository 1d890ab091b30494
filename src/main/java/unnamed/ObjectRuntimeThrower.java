/*
 * A single static helper that never returns normally.
 */
package unnamed;

public final class ObjectRuntimeThrower {

    /**
     * A null message makes the StringBuilder constructor throw NullPointerException instead.
     */
    public static void throwRuntime(String message, Object o, Throwable th) {
        // th is kept as the cause; o is appended to message.
        throw new RuntimeException(new StringBuilder(message).append(o).toString(), th);
    }
}
