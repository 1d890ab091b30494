/*
 * A ComponentName predicate whose test rejects every input, null included, so a filter built on it
 * alone matches nothing. The combinators pass this instance with the other predicate to
 * PredicateUtils and return whatever it builds, adding no logic of their own.
 */
package unnamed;

import android.content.ComponentName;

import androidx.core.util.Predicate;

/**
 * Stateless predicate that allows no component.
 */
public final class NoComponentPredicate implements Predicate<ComponentName> {

    @Override
    public boolean test(ComponentName pComponentName) {
        // The result is always false. The class has no fields, so one
        // instance can be shared across callers.
        return false;
    }

    @Override
    public Predicate<ComponentName> and(Predicate<? super ComponentName> pOther) {
        // and, negate and or all go through PredicateUtils with this instance as the first
        // operand.
        return PredicateUtils.andPredicate(this, pOther);
    }

    @Override
    public Predicate<ComponentName> negate() {
        return PredicateUtils.negatePredicate(this);
    }

    @Override
    public Predicate<ComponentName> or(Predicate<? super ComponentName> pOther) {
        return PredicateUtils.orPredicate(this, pOther);
    }
}
