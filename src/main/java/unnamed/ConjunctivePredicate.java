/*
 * Holds two predicates and answers test by passing both, with the value, to
 * PredicateUtils.testAnd. Being itself a predicate over Object, it can be nested further through
 * its own and, or and negate methods.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class ConjunctivePredicate implements Predicate<Object> {
    /**
     * These fields are wildcard-typed, so the compiler checks neither the two predicates' element
     * types against each other nor against the value passed to test.
     */
    public final Predicate<?> firstPredicate;
    public final Predicate<?> secondPredicate;

    public ConjunctivePredicate(Predicate<?> firstPredicate, Predicate<?> secondPredicate) {
        this.firstPredicate = firstPredicate;
        this.secondPredicate = secondPredicate;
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
    public final boolean test(Object value) {
        return PredicateUtils.testAnd(firstPredicate, secondPredicate, value);
    }
}
