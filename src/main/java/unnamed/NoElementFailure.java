package unnamed;

import java.util.NoSuchElementException;

/**
 * Helper to construct and throw a NoSuchElementException with a message.
 */
public final class NoElementFailure {

    /**
     * Throws a NoSuchElementException with the given message.
     */
    public static void throwNoSuchElement(String pMessage) {
        // The message is used as given. A null message yields an exception without one.
        throw new NoSuchElementException(pMessage);
    }
}
