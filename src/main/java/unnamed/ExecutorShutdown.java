package unnamed;

import android.os.Build;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.ForkJoinPool;
import java.util.concurrent.TimeUnit;

/** A helper class to shutdown and await an executor. */
public final class ExecutorShutdown {

    /**
     * Blocks until the executor terminates, however long that takes.
     */
    public static void shutdownAndAwait(ExecutorService executor) {
        // The common pool is left alone.
        if (Build.VERSION.SDK_INT > 23 && executor == ForkJoinPool.commonPool()) {
            return;
        }
        if (executor.isTerminated()) {
            return;
        }
        executor.shutdown();
        boolean interrupted = false;
        while (true) {
            try {
                // Wait a while for existing tasks to terminate.
                if (executor.awaitTermination(1, TimeUnit.DAYS)) {
                    break;
                }
            } catch (InterruptedException ie) {
                // The first interrupt forces shutdownNow once; later ones are swallowed and
                // waiting continues.
                if (!interrupted) {
                    interrupted = true;
                    executor.shutdownNow();
                }
            }
        }
        if (interrupted) {
            // Restores the interrupt status that the waits consumed.
            Thread.currentThread().interrupt();
        }
    }
}
