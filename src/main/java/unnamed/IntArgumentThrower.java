package unnamed;

public final class IntArgumentThrower {
    /**
     * Always throws; the value is appended with no separator.
     */
    public static void throwInvalidArgument(String message, int value) {
        final var expandedMessage = new StringBuilder(message)
                .append(value)
                .toString();
        throw new IllegalArgumentException(expandedMessage);
    }
}
