package unnamed;

import android.content.ComponentName;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

/**
 * Stateless predicate delegating to IntentSanitizer.Builder.a.
 */
public final class ComponentSanitizerPredicate2 implements Predicate<ComponentName> {

    @Override
    public boolean test(ComponentName pComponentName) {
        // The result is exactly that of IntentSanitizer.Builder.a. The class has no fields, so one
        // instance can be shared across callers.
        return IntentSanitizer.Builder.a(pComponentName);
    }

    @Override
    public Predicate<ComponentName> and(Predicate<? super ComponentName> pOther) {
        // and, negate and or all go through PredicateUtils with this instance as the first
        // operand.
        return PredicateUtils.andPredicate(this, pOther);
    }

    @Override
    public Predicate<ComponentName> negate() {
        return PredicateUtils.negatePredicate(this);
    }

    @Override
    public Predicate<ComponentName> or(Predicate<? super ComponentName> pOther) {
        return PredicateUtils.orPredicate(this, pOther);
    }
}
