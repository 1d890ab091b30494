package unnamed;

import android.net.Uri;

import androidx.core.content.IntentSanitizer;
import androidx.core.util.Predicate;

/**
 * The test result is whatever IntentSanitizer.Builder returns for the stored pattern and the URI.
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
        return IntentSanitizer.Builder.g(pattern, uri);
    }
}
