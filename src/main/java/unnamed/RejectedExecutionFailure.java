package unnamed;

import java.util.concurrent.RejectedExecutionException;

/**
 * Helper to construct and throw a RejectedExecutionException combining two values.
 */
public final class RejectedExecutionFailure {

    /**
     * Throws a RejectedExecutionException whose message is the string concatenation of
     * the two given objects.
     */
    public static void throwRejectedExecution(Object head, Object tail) {
        // The leading empty string forces string concatenation, so a null head or tail prints as
        // "null".
        throw new RejectedExecutionException("" + head + tail);
    }
}
