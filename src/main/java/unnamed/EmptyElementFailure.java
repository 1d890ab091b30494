package unnamed;

import java.util.NoSuchElementException;

/**
 * Helper to construct and throw a NoSuchElementException with no message.
 */
public final class EmptyElementFailure {

    /**
     * Throws a NoSuchElementException with no message.
     */
    public static void throwNoSuchElement() {
        // The message stays null. NoElementFailure or MissingElementFailure give a message
        // instead.
        throw new NoSuchElementException();
    }
}
