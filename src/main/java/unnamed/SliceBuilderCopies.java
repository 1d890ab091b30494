package unnamed;

import android.app.slice.Slice;

/**
 * Helpers for copying a Slice.Builder into a new mutable builder via its copy constructor.
 */
public final class SliceBuilderCopies {

    /**
     * Copy the given Slice builder into a new builder.
     */
    public static Slice.Builder copySliceBuilder(Slice.Builder pBuilder) {
        // Returns a new builder instance on every call, built by the Slice.Builder copy
        // constructor.
        return new Slice.Builder(pBuilder);
    }
}
