package unnamed;

import android.app.slice.Slice;
import android.app.slice.SliceSpec;
import android.net.Uri;

/**
 * Helpers for Slice Java builder instantiation.
 */
public final class SliceBuilders {

    /**
     * Instantiate a new Slice builder for the given URI and Slice specification.
     */
    public static Slice.Builder newSliceBuilder(Uri pUri, SliceSpec pSpec) {
        // Each call returns a new builder. Nothing is cached, so the caller owns the instance it
        // gets back.
        return new Slice.Builder(pUri, pSpec);
    }
}
