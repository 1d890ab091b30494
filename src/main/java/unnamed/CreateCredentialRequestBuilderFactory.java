/*
 * Starts a CreateCredentialRequest.Builder from a credential type, the credential data Bundle and
 * the candidate query Bundle, passed through unchanged in that order.
 */
package unnamed;

import android.credentials.CreateCredentialRequest;
import android.os.Bundle;

/** Creates a CreateCredentialRequest.Builder. */
public final class CreateCredentialRequestBuilderFactory {

    public static CreateCredentialRequest.Builder createCredentialRequestBuilder(String type, Bundle credentialData, Bundle candidateQueryData) {
        return new CreateCredentialRequest.Builder(type, credentialData, candidateQueryData);
    }
}
