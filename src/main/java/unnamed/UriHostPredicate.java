package unnamed;

import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

/** Tests a URI against a string value through IntentSanitizer. */
public final class UriHostPredicate implements Predicate {
    public final String value;

    public UriHostPredicate(String value) {
        this.value = value;
    }

    @Override
    public final boolean test(Object o) {
        // A non-Uri argument throws ClassCastException; null passes the cast. value is fixed at
        // construction.
        return IntentSanitizer.Builder.h(this.value, (Uri) o);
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
