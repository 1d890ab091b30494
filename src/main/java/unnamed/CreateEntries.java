package unnamed;

import android.app.slice.Slice;
import android.service.credentials.CreateEntry;

/**
 * Helpers for CreateEntry instantiation.
 */
public final class CreateEntries {

    /**
     * Instantiate a CreateEntry for the given Slice.
     */
    public static CreateEntry newCreateEntry(Slice pSlice) {
        // Builds a new CreateEntry from the given Slice on every call.
        return new CreateEntry(pSlice);
    }
}
