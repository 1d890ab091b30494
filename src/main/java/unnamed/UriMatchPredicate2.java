package unnamed;

import android.net.Uri;

import androidx.core.util.Predicate;

/** True when the URI's authority equals the stored value. */
public final class UriMatchPredicate2 implements Predicate {
    public final String value;

    public UriMatchPredicate2(String value) {
        this.value = value;
    }

    @Override
    public final boolean test(Object o) {
        // A non-Uri argument throws ClassCastException; null passes the cast and then throws
        // NullPointerException. value is fixed at construction.
        return this.value.equals(((Uri) o).getAuthority());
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
