/*
 * Returns a fresh, uncompleted CompletableFuture as a raw type.
 */
package unnamed;

import java.util.concurrent.CompletableFuture;

public final class CompletableFutureFactory {
    public static CompletableFuture newCompletableFuture() {
        return new CompletableFuture<Object>();
    }
}
