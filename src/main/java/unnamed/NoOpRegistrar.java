package unnamed;

/**
 * Holds a static method that does nothing.
 */
public final class NoOpRegistrar {

    /**
     * Does nothing.
     */
    public static void register() {}
}
