/*
 * Always throws Fragment.InstantiationException with e as its cause; the class name and
 * transaction id are appended after the fixed prefix without separators.
 */
package unnamed;

import androidx.fragment.app.Fragment;

public final class FragmentInstantiationThrower {

    public static void throwInstantiation(Object className, Object transactionId, Exception e) {
        throw new Fragment.InstantiationException(new StringBuilder("Unable to instantiate fragment ").append(className).append(transactionId).toString(), e);
    }
}
