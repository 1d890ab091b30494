package unnamed;

public final class NoOpHelperTwo {
    /**
     * Has no body, so calls have no effect.
     */
    public static void noOp() {
    }
}
