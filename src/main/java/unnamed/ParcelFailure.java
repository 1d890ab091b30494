package unnamed;

import android.os.BadParcelableException;

/**
 * Helper to throw a BadParcelableException indicating unread parcel data.
 */
public final class ParcelFailure {

    /**
     * Throws a BadParcelableException reporting the unread size of a Parcel.
     */
    public static void throwBadParcelable(int pUnreadSize) {
        // The message ends with the size as given. e.g. 8 gives "...unread size: 8".
        throw new BadParcelableException(
                "Parcel data not fully consumed, unread size: " + pUnreadSize);
    }
}
