package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

/** Tests an object through IntentSanitizer. */
public final class NullCheckPredicate implements Predicate {
    @Override
    public final boolean test(Object o) {
        // Accepts any object, null included, with no cast.
        return IntentSanitizer.Builder.i(o);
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
