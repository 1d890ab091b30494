package unnamed;

import android.service.credentials.BeginCreateCredentialResponse;

/**
 * Helpers for BeginCreateCredentialResponse.Builder instantiation.
 */
public final class CreateResponseBuilders {

    /**
     * Instantiate a new Builder.
     */
    public static BeginCreateCredentialResponse.Builder newBuilder() {
        // Returns a fresh builder on every call, so separate responses never share builder state.
        return new BeginCreateCredentialResponse.Builder();
    }
}
