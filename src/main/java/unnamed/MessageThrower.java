package unnamed;

/** Throws IllegalArgumentException with a constant message and an argument that is used at runtime. */
public final class MessageThrower {

    public static void throwWithMessage(String message, Object o) {
        // message must be non-null; a null o appends "null".
        throw new IllegalArgumentException(new StringBuilder(message).append(o).toString());
    }
}
