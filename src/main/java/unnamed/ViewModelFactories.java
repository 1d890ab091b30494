/*
 * Thin static wrappers over ViewModelProvider.Factory. factoryFrom builds a factory from
 * initializers through Factory.Companion.from, and createWithExtras forwards to factory.create
 * with the given CreationExtras. createUnsupported always throws UnsupportedOperationException,
 * whatever its arguments, for the create path that has no extras.
 */
package unnamed;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;
import androidx.lifecycle.viewmodel.CreationExtras;
import androidx.lifecycle.viewmodel.ViewModelInitializer;

import kotlin.jvm.JvmStatic;

import org.jetbrains.annotations.NotNull;

/*
Minimal Android LifeCycle View model wrappers
*/
public final class ViewModelFactories {

    @JvmStatic
    @NotNull
    public static ViewModelProvider.Factory factoryFrom(@NotNull ViewModelInitializer<?>... initializers) {
        return ViewModelProvider.Factory.Companion.from(initializers);
    }

    @NotNull
    public static ViewModel createUnsupported(ViewModelProvider.Factory factory, @NotNull Class modelClass) {
        throw new UnsupportedOperationException("Factory.create(String) is unsupported.  This Factory requires `CreationExtras` to be passed into `create` method.");
    }

    @NotNull
    public static ViewModel createWithExtras(ViewModelProvider.Factory factory, @NotNull Class modelClass, @NotNull CreationExtras extras) {
        return factory.create(modelClass, extras);
    }
}
