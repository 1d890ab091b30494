package unnamed;

import android.net.Uri;

import androidx.core.util.Predicate;

/**
 * True when the URI's authority equals allowedAuthority; a null URI throws. And, or and negate are built by PredicateUtils.
 */
public final class UriSanitizerPredicate implements Predicate<Uri> {
    public final String allowedAuthority;

    public UriSanitizerPredicate(String allowedAuthority) {
        this.allowedAuthority = allowedAuthority;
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
        return allowedAuthority.equals(uri.getAuthority());
    }
}
