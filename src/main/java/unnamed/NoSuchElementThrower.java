package unnamed;

import java.util.NoSuchElementException;

/** Throws NoSuchElementException with a constant message and two arguments that are used at runtime. */
public final class NoSuchElementThrower {

    public static void throwNoSuchElement(String message, Object o1, Object o2) {
        // o1 and o2 follow the message directly, with no separator between them.
        throw new NoSuchElementException(new StringBuilder(message).append(o1).append(o2).toString());
    }
}
