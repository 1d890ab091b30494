/*
 * Wraps a Slice in a new RemoteEntry for a credential provider service.
 */
package unnamed;

import android.app.slice.Slice;
import android.service.credentials.RemoteEntry;

/** Creates a RemoteEntry instance. */
public final class RemoteEntryFactory {

    public static RemoteEntry createRemoteEntry(Slice slice) {
        return new RemoteEntry(slice);
    }
}
