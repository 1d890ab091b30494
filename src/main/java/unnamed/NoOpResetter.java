package unnamed;

/**
 * Holds a static method that does nothing.
 */
public final class NoOpResetter {

    /**
     * Does nothing.
     */
    public static void reset() {}
}
