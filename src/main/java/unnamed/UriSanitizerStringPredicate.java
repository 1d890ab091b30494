package unnamed;

import android.net.Uri;

import androidx.core.util.Predicate;

/**
 * True when the URI's authority equals the stored pattern exactly; a null URI throws.
 * And, or and negate are all built by PredicateUtils.
 */
public final class UriSanitizerStringPredicate implements Predicate<Uri> {
    public final String pattern;

    public UriSanitizerStringPredicate(String pattern) {
        this.pattern = pattern;
    }

    @Override
    public Predicate<Uri> and(Predicate<? super Uri> other) {
        return PredicateUtils.and(this, other);
    }

    @Override
    public Predicate<Uri> negate() {
        return PredicateUtils.negate(this);
    }

    @Override
    public Predicate<Uri> or(Predicate<? super Uri> other) {
        return PredicateUtils.or(this, other);
    }

    @Override
    public final boolean test(Uri uri) {
        return pattern.equals(uri.getAuthority());
    }
}
