package unnamed;

import android.view.WindowInsetsAnimation;
import android.view.animation.Interpolator;

/**
 * Helpers for instantiating WindowInsetsAnimation objects via the constructor that accepts a
 * bitmask of animating types, an interpolator, and a duration in milliseconds.
 */
public final class InsetsAnimations {

    /**
     * Instantiate a WindowInsetsAnimation with the given types, interpolator, and duration.
     *
     * @param pTypes the animating type bitmask
     * @param pInterpolator the animation interpolator
     * @param pDurationMillis the animation duration in milliseconds
     */
    public static WindowInsetsAnimation newAnimation(int pTypes, Interpolator pInterpolator,
            long pDurationMillis) {
        // pTypes is a bitmask of WindowInsets.Type values, e.g. statusBars() | navigationBars().
        // The duration is in milliseconds and is passed through unchanged.
        return new WindowInsetsAnimation(pTypes, pInterpolator, pDurationMillis);
    }
}
