/*
 * Builds a BeginCreateCredentialRequest by handing the type, candidate query Bundle and
 * calling-app info straight to its constructor, with no checks of its own.
 */
package unnamed;

import android.os.Bundle;
import android.service.credentials.BeginCreateCredentialRequest;
import android.service.credentials.CallingAppInfo;

/** Creates a BeginCreateCredentialRequest instance. */
public final class BeginCreateCredentialRequestFactory {

    public static BeginCreateCredentialRequest createBeginCreateCredentialRequest(String type, Bundle candidateQueryData, CallingAppInfo callingAppInfo) {
        return new BeginCreateCredentialRequest(type, candidateQueryData, callingAppInfo);
    }
}
