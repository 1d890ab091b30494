package unnamed;

import androidx.core.util.Predicate;

/**
 * Raw Class and Predicate types, so nothing is checked at compile time. True when the object is an
 * instance of targetClass and the value predicate accepts it; the value predicate sees only
 * instances.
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
        return targetClass.isInstance(object) && predicate.test(targetClass.cast(object));
    }
}
