package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

/** Tests a string through IntentSanitizer. */
public final class StringPredicateB implements Predicate {
    @Override
    public final boolean test(Object o) {
        // A non-String argument throws ClassCastException; null passes the cast.
        return IntentSanitizer.Builder.b((String) o);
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
