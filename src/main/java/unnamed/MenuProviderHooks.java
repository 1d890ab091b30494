package unnamed;

import android.view.Menu;

import androidx.annotation.NonNull;
import androidx.core.view.MenuProvider;

/**
 * No-op static hooks taking a MenuProvider and a Menu.
 */
public final class MenuProviderHooks {

    /**
     * Empty body. Neither the provider nor the menu is touched.
     */
    public static void onPrepareMenu(MenuProvider pProvider, @NonNull Menu pMenu) {
    }

    /**
     * Also empty. Nothing is added to the menu.
     */
    public static void onCreateMenu(MenuProvider pProvider, @NonNull Menu pMenu) {
    }
}
