/*
 * Static counterparts to the six DefaultLifecycleObserver callbacks. Each method ignores the
 * observer and only calls owner.getClass(), which throws NullPointerException for a null owner, so
 * the sole effect is a non-null check on the owner.
 */
package unnamed;

import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;

import org.jetbrains.annotations.NotNull;

public final class LifecycleDispatch {
    public static void onCreate(DefaultLifecycleObserver observer, @NotNull LifecycleOwner owner) {
        // getClass is called only for its implicit null check, and its result is discarded.
        owner.getClass();
    }

    public static void onStart(DefaultLifecycleObserver observer, @NotNull LifecycleOwner owner) {
        owner.getClass();
    }

    public static void onResume(DefaultLifecycleObserver observer, @NotNull LifecycleOwner owner) {
        owner.getClass();
    }

    public static void onPause(DefaultLifecycleObserver observer, @NotNull LifecycleOwner owner) {
        owner.getClass();
    }

    public static void onStop(DefaultLifecycleObserver observer, @NotNull LifecycleOwner owner) {
        owner.getClass();
    }

    public static void onDestroy(DefaultLifecycleObserver observer, @NotNull LifecycleOwner owner) {
        owner.getClass();
    }
}
