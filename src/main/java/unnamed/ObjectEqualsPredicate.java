/*
 * Predicate over any object whose test hands the value fixed at construction, followed by the
 * input, to PredicateUtils.objectEquals. Its and, or and negate methods are composed through
 * PredicateUtils.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class ObjectEqualsPredicate implements Predicate<Object> {
    public final Object expectedValue;

    public ObjectEqualsPredicate(Object expectedValue) {
        this.expectedValue = expectedValue;
    }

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
        return PredicateUtils.objectEquals(expectedValue, object);
    }
}
