package unnamed;

import java.io.FileNotFoundException;

/**
 * Helper to throw a checked FileNotFoundException combining a prefix and a value.
 */
public final class FileNotFoundFailure {

    /**
     * Throws a FileNotFoundException whose message combines {@code prefix} and {@code value}.
     */
    public static void throwFileNotFound(String prefix, Object value)
            throws FileNotFoundException {
        // The exception is checked, so callers must declare or catch FileNotFoundException even
        // though this method always throws.
        throw new FileNotFoundException(new StringBuilder(prefix).append(value).toString());
    }
}
