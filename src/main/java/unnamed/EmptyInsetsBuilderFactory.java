/*
 * Starts a WindowInsets.Builder from its no-argument constructor, not from existing insets.
 */
package unnamed;

import android.view.WindowInsets;

/** Creates a WindowInsets.Builder. */
public final class EmptyInsetsBuilderFactory {

    public static WindowInsets.Builder createEmptyInsetsBuilder() {
        return new WindowInsets.Builder();
    }
}
