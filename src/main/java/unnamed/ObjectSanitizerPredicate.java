package unnamed;

import androidx.core.util.Predicate;

/**
 * Stateless predicate that allows no value.
 */
public final class ObjectSanitizerPredicate implements Predicate<Object> {

    @Override
    public boolean test(Object pEntry) {
        // The result is always false. The class has no fields, so one
        // instance can be shared.
        return false;
    }

    @Override
    public Predicate<Object> and(Predicate<? super Object> pOther) {
        // and, negate and or all go through PredicateUtils with this instance as the first
        // operand.
        return PredicateUtils.andPredicate(this, pOther);
    }

    @Override
    public Predicate<Object> negate() {
        return PredicateUtils.negatePredicate(this);
    }

    @Override
    public Predicate<Object> or(Predicate<? super Object> pOther) {
        return PredicateUtils.orPredicate(this, pOther);
    }
}
