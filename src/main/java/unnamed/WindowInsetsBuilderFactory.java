/*
 * Starts a WindowInsets.Builder from existing insets given straight to its constructor.
 */
package unnamed;

import android.view.WindowInsets;

/** Creates a WindowInsets.Builder. */
public final class WindowInsetsBuilderFactory {

    public static WindowInsets.Builder createInsetsBuilder(WindowInsets insets) {
        return new WindowInsets.Builder(insets);
    }
}
