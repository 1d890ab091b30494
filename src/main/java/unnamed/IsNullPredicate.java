/*
 * Stateless predicate over any object that delegates test to PredicateUtils.isNull, and delegates
 * and, or and negate to the matching PredicateUtils methods.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class IsNullPredicate implements Predicate<Object> {
    @Override
    public Predicate<Object> and(Predicate<? super Object> other) {
        return PredicateUtils.and(this, other);
    }

    @Override
    public Predicate<Object> negate() {
        return PredicateUtils.negate(this);
    }

    @Override
    public Predicate<Object> or(Predicate<? super Object> other) {
        return PredicateUtils.or(this, other);
    }

    @Override
    public final boolean test(Object object) {
        return PredicateUtils.isNull(object);
    }
}
