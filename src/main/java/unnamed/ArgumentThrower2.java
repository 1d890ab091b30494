package unnamed;

/** Throws IllegalArgumentException. */
public final class ArgumentThrower2 {

    public static void throwIllegalArgument(Object o) {
        // The argument is ignored; the exception carries no message.
        throw new IllegalArgumentException();
    }
}
