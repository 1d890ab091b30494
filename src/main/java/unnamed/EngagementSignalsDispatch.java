/*
 * Static hooks matching the three EngagementSignalsCallback events. Every method body is empty, so
 * calls have no effect, and the range and non-null annotations are not enforced at run time.
 */
package unnamed;

import android.os.Bundle;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;
import androidx.browser.customtabs.EngagementSignalsCallback;

public final class EngagementSignalsDispatch {
    public static void onVerticalScrollEvent(EngagementSignalsCallback callback,
            boolean isDirectionUp,
            @NonNull Bundle extras) {
    }

    public static void onGreatestScrollPercentageIncreased(EngagementSignalsCallback callback,
            @IntRange(from = 1, to = 100) int scrollPercentage,
            @NonNull Bundle extras) {
    }

    public static void onSessionEnded(EngagementSignalsCallback callback,
            boolean didUserInteract,
            @NonNull Bundle extras) {
    }
}
