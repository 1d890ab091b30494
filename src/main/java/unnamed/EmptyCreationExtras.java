/*
 * Returns the shared CreationExtras.Empty instance on every call; the result is the same for any
 * owner, null included.
 */
package unnamed;

import androidx.lifecycle.HasDefaultViewModelProviderFactory;
import androidx.lifecycle.viewmodel.CreationExtras;

import org.jetbrains.annotations.NotNull;

/** Returns empty creation extras. */
public final class EmptyCreationExtras {

    @NotNull
    public static CreationExtras emptyExtras(HasDefaultViewModelProviderFactory owner) {
        return CreationExtras.Empty.INSTANCE;
    }
}
