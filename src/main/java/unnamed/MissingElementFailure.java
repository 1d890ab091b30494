package unnamed;

import java.util.NoSuchElementException;

/**
 * Helper to construct and throw a NoSuchElementException from a prefix and index.
 */
public final class MissingElementFailure {

    /**
     * Throws a NoSuchElementException whose message combines {@code prefix} and {@code index}.
     */
    public static void throwNoSuchElement(String prefix, int index) {
        // No separator is added. e.g. "No element at index " with 4 gives "No element at index 4".
        throw new NoSuchElementException(new StringBuilder(prefix).append(index).toString());
    }
}
