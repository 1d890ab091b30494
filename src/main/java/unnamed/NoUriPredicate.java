/*
 * Rejects every URI, null included: test ignores its argument and returns false. The combinators
 * hand this instance and the other predicate to PredicateUtils and return whatever it builds,
 * adding no logic of their own.
 */
package unnamed;

import android.net.Uri;

import androidx.core.util.Predicate;

/**
 * Stateless predicate that allows no URI.
 */
public final class NoUriPredicate implements Predicate<Uri> {

    @Override
    public boolean test(Uri pUri) {
        // The result is always false. The class has no fields, so one
        // instance can be shared.
        return false;
    }

    @Override
    public Predicate<Uri> and(Predicate<? super Uri> pOther) {
        // and, negate and or all go through PredicateUtils with this instance as the first
        // operand.
        return PredicateUtils.andPredicate(this, pOther);
    }

    @Override
    public Predicate<Uri> negate() {
        return PredicateUtils.negatePredicate(this);
    }

    @Override
    public Predicate<Uri> or(Predicate<? super Uri> pOther) {
        return PredicateUtils.orPredicate(this, pOther);
    }
}
