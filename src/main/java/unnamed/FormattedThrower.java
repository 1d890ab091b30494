package unnamed;

/** Throws IllegalArgumentException with a message built from a prefix and several values. */
public final class FormattedThrower {

    public static void throwFormatted(String message, int first, Object value, int second, int ch) {
        // ch is appended as a character: "m", 1, "x", 2, 46 gives "m1x2.".
        throw new IllegalArgumentException(new StringBuilder(message).append(first).append(value).append(second).append((char) ch).toString());
    }
}
