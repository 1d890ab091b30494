package unnamed;

/**
 * Holds a static method that does nothing.
 */
public final class NoOpCloser {

    /**
     * Does nothing.
     */
    public static void close() {}
}
