/*
 * Static helpers behind the predicate classes in this package. They evaluate negation, conjunction
 * and disjunction, and they build the combined predicate objects that those classes return from
 * and, or and negate. Only the second operand of the and/or builders is null-checked, and that
 * check runs eagerly; the first operand is taken as given.
 */
package unnamed;

import android.annotation.SuppressLint;

import androidx.core.util.Predicate;

import java.util.Objects;

public final class PredicateUtils {

    public static boolean testNot(Predicate predicate, Object o) {
        return !predicate.test(o);
    }

    public static boolean testAnd(Predicate predicate1, Predicate predicate2, Object o) {
        // Short-circuits, so predicate2 is not evaluated when predicate1 returns false.
        return predicate1.test(o) && predicate2.test(o);
    }

    public static boolean testOr(Predicate predicate1, Predicate predicate2, Object o) {
        // Short-circuits, so predicate2 is not evaluated when predicate1 returns true.
        return predicate1.test(o) || predicate2.test(o);
    }

    @SuppressLint("MissingNullability")
    public static Predicate andPredicate(
            Predicate predicate1, @SuppressLint("MissingNullability") Predicate predicate2) {
        // A null second predicate fails here with NullPointerException rather than later during
        // test.
        Objects.requireNonNull(predicate2);
        return new ConjunctivePredicate(predicate1, predicate2);
    }

    @SuppressLint("MissingNullability")
    public static Predicate negatePredicate(Predicate predicate) {
        return new NegatedPredicate(predicate);
    }

    @SuppressLint("MissingNullability")
    public static Predicate orPredicate(
            Predicate predicate1, @SuppressLint("MissingNullability") Predicate predicate2) {
        Objects.requireNonNull(predicate2);
        return new DisjunctivePredicate(predicate1, predicate2);
    }

    public static Predicate and(Predicate predicate1, Predicate predicate2) {
        return andPredicate(predicate1, predicate2);
    }

    public static Predicate or(Predicate predicate1, Predicate predicate2) {
        return orPredicate(predicate1, predicate2);
    }

    public static Predicate negate(Predicate predicate) {
        return negatePredicate(predicate);
    }

    @SuppressLint("MissingNullability")
    public static <T> Predicate<T> not(@SuppressLint("MissingNullability") Predicate<? super T> predicate) {
        Objects.requireNonNull(predicate);
        // Delegates to the predicate's own negate, so for the predicate classes in this package
        // the result is a NegatedPredicate wrapping it.
        return (Predicate<T>) predicate.negate();
    }

    @SuppressLint("MissingNullability")
    public static <T> Predicate<T> isEqualTo(@SuppressLint("MissingNullability") Object targetRef) {
        return (null == targetRef)
                ? (Predicate) new IsNullPredicate()
                : (Predicate) new ObjectEqualsPredicate(targetRef);
    }

    public static boolean isNull(Object obj) {
        return Objects.isNull(obj);
    }

    public static boolean objectEquals(Object a, Object b) {
        // Calls a.equals(b) directly, so a null a throws NullPointerException, unlike
        // Objects.equals.
        return a.equals(b);
    }
}
