/*
 * Implements the androidx Predicate as a constant yes: test ignores its argument and returns true,
 * while and, negate and or each pass this instance as the first operand to PredicateUtils and
 * return what it builds.
 */
package unnamed;

import androidx.core.util.Predicate;

/** Allows any object. */
public final class AllowAllPredicate implements Predicate {
    @Override
    public final boolean test(Object o) {
        // Accepts any object, null included, with no cast.
        return true;
    }

    @Override
    public Predicate and(Predicate predicate) {
        // Combinators return new predicates and leave this one unchanged.
        return PredicateUtils.andPredicate(this, predicate);
    }

    @Override
    public Predicate negate() {
        return PredicateUtils.negatePredicate(this);
    }

    @Override
    public Predicate or(Predicate predicate) {
        return PredicateUtils.orPredicate(this, predicate);
    }
}
