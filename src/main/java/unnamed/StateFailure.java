package unnamed;

/**
 * Helper to construct and throw an IllegalStateException with a message.
 */
public final class StateFailure {

    /**
     * Throws an IllegalStateException with the given message.
     */
    public static void throwIllegalState(String pMessage) {
        // Always throws. The compiler still needs a return or throw after the call.
        throw new IllegalStateException(pMessage);
    }
}
