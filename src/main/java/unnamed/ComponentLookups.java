package unnamed;

import com.google.firebase.components.ComponentContainer;
import com.google.firebase.components.Qualified;
import com.google.firebase.inject.Deferred;
import com.google.firebase.inject.Provider;

import java.util.Set;

/**
 * Typed lookups into a ComponentContainer.
 */
public final class ComponentLookups {

    /**
     * Returns the component for the given qualified type, or null if there is no provider.
     */
    public static Object getOptional(ComponentContainer pContainer, Qualified<?> pQualified) {
        // A null provider means nothing is registered for this qualifier. Only in that case is
        // null returned instead of calling get().
        Provider<?> provider = pContainer.getProvider(pQualified);
        if (provider == null) {
            return null;
        }
        return provider.get();
    }

    /**
     * Returns the component for the given unqualified type.
     */
    public static Object getComponent(ComponentContainer pContainer, Class<?> pType) {
        // Qualified.unqualified wraps the class so the lookup key is the plain type with no
        // qualifier.
        return pContainer.get(Qualified.unqualified(pType));
    }

    /**
     * Returns a Deferred for the given unqualified type.
     */
    public static Deferred<?> getDeferred(ComponentContainer pContainer, Class<?> pType) {
        // A Deferred lets the caller act on a component that may become available later, rather
        // than needing it now.
        return pContainer.getDeferred(Qualified.unqualified(pType));
    }

    /**
     * Returns a Provider for the given unqualified type.
     */
    public static Provider<?> getProvider(ComponentContainer pContainer, Class<?> pType) {
        return pContainer.getProvider(Qualified.unqualified(pType));
    }

    /**
     * Returns the set of components for the given qualified type.
     */
    public static Set<?> getSet(ComponentContainer pContainer, Qualified<?> pQualified) {
        // Calls get() on the set provider immediately, unlike getSetProvider, which hands the
        // provider back unresolved.
        return pContainer.setOfProvider(pQualified).get();
    }

    /**
     * Returns the set of components for the given unqualified type.
     */
    public static Set<?> getSetOf(ComponentContainer pContainer, Class<?> pType) {
        return pContainer.setOf(Qualified.unqualified(pType));
    }

    /**
     * Returns a Provider for the set of components for the given unqualified type.
     */
    public static Provider<?> getSetProvider(ComponentContainer pContainer, Class<?> pType) {
        // Returns the provider itself. The set is resolved only when the caller invokes get().
        return pContainer.setOfProvider(Qualified.unqualified(pType));
    }
}
