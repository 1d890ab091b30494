package unnamed;

/** Throws IllegalArgumentException with a constant message and an argument that is used at runtime. */
public final class PeriodThrower {

    public static void throwWithPeriod(String message, Object o) {
        // For example, "Bad size " and 3 give "Bad size 3.".
        throw new IllegalArgumentException(new StringBuilder(message).append(o).append('.').toString());
    }
}
