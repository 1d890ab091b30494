/*
 * A predicate whose test is false for any argument, so its negation through NegatedPredicate is
 * true for any argument. and and or go through PredicateUtils, which throws on a null other
 * predicate.
 */
package unnamed;


import androidx.core.util.Predicate;

/** Allows no URI. */
public final class UriValidPredicate implements Predicate {
    @Override
    public final boolean test(Object o) {
        // Refuses every argument, null included.
        return false;
    }

    @Override
    public Predicate and(Predicate predicate) {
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
