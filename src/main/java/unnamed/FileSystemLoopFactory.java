/*
 * Creates a FileSystemLoopException carrying the given string as its file name.
 */
package unnamed;

import java.nio.file.FileSystemLoopException;

/** Creates a FileSystemLoopException. */
public final class FileSystemLoopFactory {

    public static FileSystemLoopException createFileSystemLoopException(String file) {
        return new FileSystemLoopException(file);
    }
}
