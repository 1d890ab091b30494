package unnamed;

import android.os.Bundle;
import android.service.credentials.BeginGetCredentialOption;

/**
 * Helpers for instantiating BeginGetCredentialOption objects via the
 * id-and-type-and-candidateQueryData constructor.
 */
public final class GetOptions {

    /**
     * Instantiate a BeginGetCredentialOption with the given identifier, type, and
     * candidateQueryData.
     *
     * @param pId the option identifier
     * @param pType the credential type
     * @param pCandidateQueryData the candidate query data bundle
     */
    public static BeginGetCredentialOption newBeginGetOption(String pId, String pType,
            Bundle pCandidateQueryData) {
        // Arguments go to the framework constructor in id, type, data order. Swapping the two
        // Strings would still compile, so keep the order.
        return new BeginGetCredentialOption(pId, pType, pCandidateQueryData);
    }
}
