/*
 * Starts a GetCredentialRequest.Builder from a single data Bundle given straight to its
 * constructor.
 */
package unnamed;

import android.credentials.GetCredentialRequest;
import android.os.Bundle;

/** Creates a GetCredentialRequest.Builder from a Bundle. */
public final class GetCredentialRequestBuilderFactory {

    public static GetCredentialRequest.Builder createGetCredentialRequestBuilder(Bundle data) {
        return new GetCredentialRequest.Builder(data);
    }
}
