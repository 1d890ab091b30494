package unnamed;

import android.app.slice.Slice;
import android.service.credentials.BeginGetCredentialOption;
import android.service.credentials.CredentialEntry;

/**
 * Helpers for CredentialEntry instantiation.
 */
public final class GetEntries {

    /**
     * Instantiate a CredentialEntry for the given option and Slice.
     */
    public static CredentialEntry newCredentialEntry(BeginGetCredentialOption pOption,
            Slice pSlice) {
        // The option and the Slice go to the framework constructor in that order, with a new entry
        // built on every call.
        return new CredentialEntry(pOption, pSlice);
    }
}
