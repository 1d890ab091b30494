package unnamed;

/**
 * Helper to append the " is less than minimum " fragment and throw.
 */
public final class MinimumFailure {

    /**
     * Appends " is less than minimum ", {@code minimum} and a '.' to the builder, then
     * throws an IllegalArgumentException with the resulting message.
     */
    public static void throwBelowMinimum(StringBuilder pBuilder, Object pMinimum) {
        // This changes the caller's builder before throwing. e.g. a builder holding "Value 2" with
        // 5 gives "Value 2 is less than minimum 5.".
        pBuilder.append(" is less than minimum ");
        pBuilder.append(pMinimum);
        pBuilder.append('.');
        throw new IllegalArgumentException(pBuilder.toString());
    }
}
