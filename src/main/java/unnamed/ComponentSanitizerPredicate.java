package unnamed;

import android.content.ComponentName;

import androidx.core.util.Predicate;

/**
 * True when the component belongs to the package allowedName; a null component throws.
 * And, or and negate are built by PredicateUtils.
 */
public final class ComponentSanitizerPredicate implements Predicate<ComponentName> {
    public final String allowedName;

    public ComponentSanitizerPredicate(String allowedName) {
        this.allowedName = allowedName;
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
    public final boolean test(ComponentName component) {
        return allowedName.equals(component.getPackageName());
    }
}
