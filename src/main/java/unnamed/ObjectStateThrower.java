package unnamed;

public final class ObjectStateThrower {
    /**
     * Always throws; the value is appended with no separator.
     */
    public static void throwIllegalState(String message, Object value) {
        final var expandedMessage = new StringBuilder(message)
                .append(value)
                .toString();
        throw new IllegalStateException(expandedMessage.toString());
    }
}
