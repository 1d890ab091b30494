package unnamed;

import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

/**
 * Stateless predicate delegating to IntentSanitizer.Builder.m.
 */
public final class UriSanitizerPredicate2 implements Predicate<Uri> {

    @Override
    public boolean test(Uri pUri) {
        // The result is exactly that of IntentSanitizer.Builder.m. The class has no fields, so one
        // instance can be shared.
        return IntentSanitizer.Builder.m(pUri);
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
