/*
 * Copies the array into a new ArrayList and returns an unmodifiable view of it; any null element
 * throws NullPointerException, and an empty array gives an empty list.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class ListUtils {

    public static List unmodifiableList(Object[] objects) {
        List list = new ArrayList(objects.length);
        for (Object o : objects) {
            Objects.requireNonNull(o);
            list.add(o);
        }
        return Collections.unmodifiableList(list);
    }
}
