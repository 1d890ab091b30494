package unnamed;

/** Throws IllegalStateException with a constant message and an argument that is used at runtime. */
public final class StateThrower {

    public static void throwIllegalState(String message, Object o) {
        // message must be non-null; a null o appends "null".
        throw new IllegalStateException(new StringBuilder(message).append(o).toString());
    }
}
