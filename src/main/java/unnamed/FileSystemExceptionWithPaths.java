package unnamed;

import java.nio.file.FileSystemException;

/** Creates a FileSystemException with two paths and a reason. */
public final class FileSystemExceptionWithPaths {

    public static FileSystemException createFileSystemExceptionWithPaths(String file, String other, String reason) {
        // Returns the exception without throwing it; all three arguments pass unchanged.
        return new FileSystemException(file, other, reason);
    }
}
