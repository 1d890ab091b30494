package unnamed;

import android.credentials.CreateCredentialException;

/**
 * Bridge for instantiating CreateCredentialException via its type-and-message constructor.
 */
public final class CredentialExceptions {

    /**
     * Instantiate a CreateCredentialException with the given type and message.
     */
    public static CreateCredentialException newCreateCredentialException(String pType,
            String pMessage) {
        // Returns the exception without throwing it. The caller decides whether to throw it.
        return new CreateCredentialException(pType, pMessage);
    }
}
