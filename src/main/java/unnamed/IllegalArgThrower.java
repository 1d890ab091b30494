package unnamed;

/** Throws IllegalArgumentException using the string form of an argument as the message. */
public final class IllegalArgThrower {

    public static void throwIllegalArgument(Object o) {
        // A null argument throws NullPointerException from toString instead.
        throw new IllegalArgumentException(o.toString());
    }
}
