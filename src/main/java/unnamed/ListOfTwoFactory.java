package unnamed;

import java.util.List;

/** Returns an unmodifiable list containing two elements. */
public final class ListOfTwoFactory {

    public static List listOfTwo(Object o1, Object o2) {
        // Either null argument throws NullPointerException; nothing is returned.
        return ListUtils.unmodifiableList(new Object[]{o1, o2});
    }
}
