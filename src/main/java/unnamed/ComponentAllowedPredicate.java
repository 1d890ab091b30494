/*
 * Predicate over component names whose test ignores its argument and returns true, so it can stand
 * in wherever a component filter is required.
 */
package unnamed;

import android.content.ComponentName;

import androidx.core.util.Predicate;

/**
 * Stateless; allows any component, null included. And, or and negate are built by PredicateUtils.
 */
public final class ComponentAllowedPredicate implements Predicate<ComponentName> {
    @Override
    public Predicate<ComponentName> and(Predicate<? super ComponentName> other) {
        return PredicateUtils.and(this, other);
    }

    @Override
    public Predicate<ComponentName> negate() {
        return PredicateUtils.negate(this);
    }

    @Override
    public Predicate<ComponentName> or(Predicate<? super ComponentName> other) {
        return PredicateUtils.or(this, other);
    }

    @Override
    public final boolean test(ComponentName component) {
        // The argument is never dereferenced, so no input, not even null, can make this throw.
        return true;
    }
}
