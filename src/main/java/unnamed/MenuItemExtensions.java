package unnamed;

import android.view.MenuItem;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.internal.view.SupportMenuItem;

/**
 * Static helpers that set text properties on a SupportMenuItem.
 */
public final class MenuItemExtensions {

    /**
     * Sets the content description of the given menu item.
     */
    @NonNull
    public static MenuItem applyContentDescription(
            SupportMenuItem pMenuItem, @Nullable CharSequence pContentDescription) {
        // Routes through setContentDescription and returns that call's MenuItem, so calls can be
        // chained.
        return pMenuItem.setContentDescription(pContentDescription);
    }

    /**
     * Sets the tooltip text of the given menu item.
     */
    @NonNull
    public static MenuItem applyTooltipText(
            SupportMenuItem pMenuItem, @Nullable CharSequence pTooltipText) {
        // Routes through setTooltipText and returns that call's MenuItem, so calls can be
        // chained.
        return pMenuItem.setTooltipText(pTooltipText);
    }
}
