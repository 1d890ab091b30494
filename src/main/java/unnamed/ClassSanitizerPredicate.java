package unnamed;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

/**
 * Raw Class and Predicate types, so nothing is checked at compile time. The test result is
 * whatever IntentSanitizer.Builder returns for these fields and the object.
 */
public final class ClassSanitizerPredicate implements Predicate<Object> {
    public final Class targetClass;
    public final Predicate predicate;

    public ClassSanitizerPredicate(Class targetClass, Predicate predicate) {
        this.targetClass = targetClass;
        this.predicate = predicate;
    }

    @Override
    public Predicate<Object> and(Predicate<? super Object> other) {
        return PredicateUtils.and(this, other);
    }

    @Override
    public Predicate<Object> negate() {
        return PredicateUtils.negate(this);
    }

    @Override
    public Predicate<Object> or(Predicate<? super Object> other) {
        return PredicateUtils.or(this, other);
    }

    @Override
    public final boolean test(Object object) {
        return IntentSanitizer.Builder.e(targetClass, predicate, object);
    }
}
