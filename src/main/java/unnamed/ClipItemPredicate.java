/*
 * Adapts a java.util.function.Predicate over clip items to the androidx Predicate type. The test
 * method delegates to the wrapped predicate, and the and, or and negate methods are composed
 * through PredicateUtils.
 */
package unnamed;

import android.content.ClipData;

import androidx.core.util.Predicate;

public final class ClipItemPredicate implements Predicate<ClipData.Item> {
    public final java.util.function.Predicate<ClipData.Item> javaPredicate;

    public ClipItemPredicate(java.util.function.Predicate<ClipData.Item> javaPredicate) {
        this.javaPredicate = javaPredicate;
    }

    @Override
    public Predicate<ClipData.Item> and(Predicate<? super ClipData.Item> other) {
        return PredicateUtils.and(this, other);
    }

    @Override
    public Predicate<ClipData.Item> negate() {
        return PredicateUtils.negate(this);
    }

    @Override
    public Predicate<ClipData.Item> or(Predicate<? super ClipData.Item> other) {
        return PredicateUtils.or(this, other);
    }

    @Override
    public final boolean test(ClipData.Item item) {
        // The result, and any exception, comes straight from the wrapped java.util.function
        // predicate, so this class adds no null handling of its own.
        return javaPredicate.test(item);
    }
}
