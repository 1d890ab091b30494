package unnamed;

import android.app.slice.Slice;
import android.service.credentials.Action;

/**
 * Helper for instantiating Action objects via the constructor that accepts a Slice.
 */
public final class ActionFactory {

    /**
     * Instantiate an Action targeting the given Slice.
     */
    public static Action newAction(Slice pSlice) {
        // Each call builds a new Action. The Slice goes straight to the framework constructor.
        return new Action(pSlice);
    }
}
