package unnamed;

/**
 * Holds a static method that does nothing.
 */
public final class NoOpReleaser {

    /**
     * Does nothing.
     */
    public static void release() {}
}
