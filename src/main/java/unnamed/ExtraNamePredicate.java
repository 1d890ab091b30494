package unnamed;

import androidx.core.util.Predicate;

/**
 * Stateless predicate that allows no name.
 */
public final class ExtraNamePredicate implements Predicate<String> {

    @Override
    public boolean test(String pName) {
        // The result is always false. The class has no fields, so one
        // instance can be shared.
        return false;
    }

    @Override
    public Predicate<String> and(Predicate<? super String> pOther) {
        // and, negate and or all go through PredicateUtils with this instance as the first
        // operand.
        return PredicateUtils.andPredicate(this, pOther);
    }

    @Override
    public Predicate<String> negate() {
        return PredicateUtils.negatePredicate(this);
    }

    @Override
    public Predicate<String> or(Predicate<? super String> pOther) {
        return PredicateUtils.orPredicate(this, pOther);
    }
}
