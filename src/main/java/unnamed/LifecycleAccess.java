package unnamed;

import androidx.annotation.NonNull;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistryOwner;

/**
 * Static access to a LifecycleRegistryOwner's Lifecycle.
 */
public final class LifecycleAccess {

    /**
     * Returns the Lifecycle owned by the given LifecycleRegistryOwner.
     */
    @NonNull
    public static Lifecycle getLifecycle(LifecycleRegistryOwner pOwner) {
        // Delegates to getLifecycle. A null owner throws NullPointerException.
        return pOwner.getLifecycle();
    }
}
