package unnamed;

import java.util.List;

/** Returns an unmodifiable singleton list. */
public final class SingletonListFactory {

    public static List singletonList(Object o) {
        // A null element throws NullPointerException instead of returning a list.
        return ListUtils.unmodifiableList(new Object[]{o});
    }
}
