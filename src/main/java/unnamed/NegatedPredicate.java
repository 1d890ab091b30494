/*
 * Wraps another predicate and gives the opposite answer, with test returning !predicate.test(o)
 * through PredicateUtils.testNot. The wrapped predicate is not checked for null, so a null one
 * fails only when test runs. negate wraps this object again instead of unwrapping it.
 */
package unnamed;

import androidx.core.util.Predicate;

/** A predicate that evaluates to true if the child predicate evaluates false. */
public final class NegatedPredicate implements Predicate {
    public final Predicate predicate;

    public NegatedPredicate(Predicate predicate) {
        this.predicate = predicate;
    }

    @Override
    public final boolean test(Object o) {
        return PredicateUtils.testNot(this.predicate, o);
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
