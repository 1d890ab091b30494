/*
 * Starts a CredentialOption.Builder from a type, a retrieval data Bundle and a candidate query
 * Bundle, handed to the constructor in that order.
 */
package unnamed;

import android.credentials.CredentialOption;
import android.os.Bundle;

/** Creates a CredentialOption.Builder. */
public final class CredentialOptionBuilderFactory {

    public static CredentialOption.Builder createCredentialOptionBuilder(String type, Bundle credentialRetrievalData, Bundle candidateQueryData) {
        return new CredentialOption.Builder(type, credentialRetrievalData, candidateQueryData);
    }
}
