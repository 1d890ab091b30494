package unnamed;

/** Throws UnsupportedOperationException with a message that is determined at runtime. */
public final class UnsupportedThrower {

    public static void fail(String message) {
        // Always throws; a call never returns normally.
        throw new UnsupportedOperationException(message);
    }
}
