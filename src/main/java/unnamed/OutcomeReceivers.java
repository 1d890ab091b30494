package unnamed;

import android.os.OutcomeReceiver;

/**
 * Casts a raw Object to a framework OutcomeReceiver.
 */
public final class OutcomeReceivers {

    @SuppressWarnings({"unchecked", "rawtypes"})
    public static OutcomeReceiver castOutcomeReceiver(Object pReceiver) {
        // Unchecked cast. Any non-OutcomeReceiver throws ClassCastException, and null passes
        // through as null.
        return (OutcomeReceiver) pReceiver;
    }
}
