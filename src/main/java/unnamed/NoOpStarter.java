package unnamed;

/**
 * Holds a static method that does nothing.
 */
public final class NoOpStarter {

    /**
     * Does nothing.
     */
    public static void start() {}
}
