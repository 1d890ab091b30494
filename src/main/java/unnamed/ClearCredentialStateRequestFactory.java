/*
 * Wraps the platform ClearCredentialStateRequest constructor, passing the given Bundle straight
 * through as the request data.
 */
package unnamed;

import android.credentials.ClearCredentialStateRequest;
import android.os.Bundle;

public final class ClearCredentialStateRequestFactory {
    public static ClearCredentialStateRequest createClearRequest(Bundle data) {
        return new ClearCredentialStateRequest(data);
    }
}
