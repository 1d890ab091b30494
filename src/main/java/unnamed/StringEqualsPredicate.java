/*
 * Predicate over strings that accepts only a value equal to the expected one. A null input gives
 * false, but a null expected value makes every test throw NullPointerException.
 */
package unnamed;

import androidx.core.util.Predicate;

public final class StringEqualsPredicate implements Predicate<String> {
    public final String expected;

    public StringEqualsPredicate(String expected) {
        this.expected = expected;
    }

    @Override
    public Predicate<String> and(Predicate<? super String> other) {
        return PredicateUtils.and(this, other);
    }

    @Override
    public Predicate<String> negate() {
        return PredicateUtils.negate(this);
    }

    @Override
    public Predicate<String> or(Predicate<? super String> other) {
        return PredicateUtils.or(this, other);
    }

    @Override
    public final boolean test(String value) {
        return expected.equals(value);
    }
}
