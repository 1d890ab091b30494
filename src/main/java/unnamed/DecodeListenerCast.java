/*
 * Casts an arbitrary object to ImageDecoder's header listener type; a wrong type throws
 * ClassCastException, and null passes through.
 */
package unnamed;

import android.graphics.ImageDecoder;

public final class DecodeListenerCast {
    public static ImageDecoder.OnHeaderDecodedListener asHeaderDecodedListener(Object listener) {
        return (ImageDecoder.OnHeaderDecodedListener) listener;
    }
}
