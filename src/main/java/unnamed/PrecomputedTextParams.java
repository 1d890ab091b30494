package unnamed;

import android.text.PrecomputedText;
import android.text.TextPaint;

/**
 * Helpers for PrecomputedText.Params.Builder instantiation.
 */
public final class PrecomputedTextParams {

    /**
     * Instantiate a new Builder for the given TextPaint.
     */
    public static PrecomputedText.Params.Builder newBuilder(TextPaint pPaint) {
        // Returns a new builder for the given paint on every call. The caller applies any further
        // settings.
        return new PrecomputedText.Params.Builder(pPaint);
    }
}
