/*
 * Predicate over component names that accepts only a name equal to the one fixed at construction;
 * composition with other predicates goes through PredicateUtils.
 */
package unnamed;

import android.content.ComponentName;

import androidx.core.util.Predicate;

public final class ComponentEqualsPredicate implements Predicate<ComponentName> {
    /**
     * This is the receiver of equals in test, so it must be non-null or every test call throws; a
     * null tested argument simply yields false under the equals contract.
     */
    public final ComponentName expectedComponent;

    public ComponentEqualsPredicate(ComponentName expectedComponent) {
        this.expectedComponent = expectedComponent;
    }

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
    public final boolean test(ComponentName componentName) {
        return expectedComponent.equals(componentName);
    }
}
