/*
 * Creates a NoSuchFileException from a file, an other path and a reason, in constructor order.
 */
package unnamed;

import java.nio.file.NoSuchFileException;

/** Creates a NoSuchFileException. */
public final class NoSuchFileFactory {

    public static NoSuchFileException createNoSuchFileException(String file, String other, String reason) {
        return new NoSuchFileException(file, other, reason);
    }
}
