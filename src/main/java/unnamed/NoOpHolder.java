package unnamed;

/** Does nothing. */
public final class NoOpHolder {

    /**
     * Has no body; calling it has no effect at all.
     */
    public static void noOp() {}
}
