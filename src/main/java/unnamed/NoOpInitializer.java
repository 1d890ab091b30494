package unnamed;

/**
 * Holds a static method that does nothing.
 */
public final class NoOpInitializer {

    /**
     * Does nothing.
     */
    public static void initialize() {}
}
