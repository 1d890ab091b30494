package unnamed;

import android.content.ClipData;

import androidx.core.util.Predicate;

/**
 * Stateless predicate that allows no ClipData.
 */
public final class ClipDataSanitizerPredicate implements Predicate<ClipData> {

    @Override
    public boolean test(ClipData pClipData) {
        // The result is always false. The class has no fields, so one
        // instance can be shared across callers.
        return false;
    }

    @Override
    public Predicate<ClipData> and(Predicate<? super ClipData> pOther) {
        // and, negate and or all go through PredicateUtils with this instance as the first
        // operand.
        return PredicateUtils.andPredicate(this, pOther);
    }

    @Override
    public Predicate<ClipData> negate() {
        return PredicateUtils.negatePredicate(this);
    }

    @Override
    public Predicate<ClipData> or(Predicate<? super ClipData> pOther) {
        return PredicateUtils.orPredicate(this, pOther);
    }
}
