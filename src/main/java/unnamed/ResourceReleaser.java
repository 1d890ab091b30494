/*
 * Releases a resource by choosing the matching close or release call from its runtime type;
 * executors are shut down and awaited through ExecutorShutdown. The checks run in order, so an
 * object that is AutoCloseable and also one of the later types is closed through close(). Any
 * exception, checked ones included, propagates unchanged through sneakyThrow.
 */
package unnamed;

import android.content.ContentProviderClient;
import android.content.res.TypedArray;
import android.drm.DrmManagerClient;
import android.media.MediaDrm;
import android.media.MediaMetadataRetriever;

import java.util.concurrent.ExecutorService;

/** Closes or releases a resource of any supported type. */
public final class ResourceReleaser {

    public static void release(Object o) {
        try {
            if (o instanceof AutoCloseable autoCloseable) {
                autoCloseable.close();
            } else if (o instanceof ExecutorService executorService) {
                ExecutorShutdown.shutdownAndAwait(executorService);
            } else if (o instanceof TypedArray typedArray) {
                typedArray.recycle();
            } else if (o instanceof MediaMetadataRetriever mediaMetadataRetriever) {
                mediaMetadataRetriever.release();
            } else if (o instanceof MediaDrm mediaDrm) {
                mediaDrm.release();
            } else if (o instanceof DrmManagerClient drmManagerClient) {
                drmManagerClient.release();
            } else if (o instanceof ContentProviderClient contentProviderClient) {
                contentProviderClient.release();
            } else {
                // Any other type ends up here, null included, because null fails every instanceof
                // test.
                MessagelessArgumentThrower.throwIllegalArgument(o);
            }
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /** Rethrows the given throwable unchanged without declaring it. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to a type variable is erased at runtime, so this throws the original object
        // without wrapping it.
        throw (T) thrown;
    }
}
