/*
 * Creates a FileSystemException naming only the file, with no other path or reason.
 */
package unnamed;

import java.nio.file.FileSystemException;

/** Creates a FileSystemException. */
public final class FileSystemExceptionFactory {

    public static FileSystemException createFileSystemException(String file) {
        return new FileSystemException(file);
    }
}
