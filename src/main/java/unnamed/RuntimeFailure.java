package unnamed;

/**
 * Helpers to construct and throw a RuntimeException from combined contexts and a cause.
 */
public final class RuntimeFailure {

    /**
     * Throws a RuntimeException whose message combines {@code prefix}, {@code context} and
     * {@code suffix}, carrying {@code cause}.
     *
     * @param prefix leading portion of the message
     * @param context middle portion of the message
     * @param suffix trailing portion of the message
     * @param cause the underlying cause
     */
    public static void throwRuntime(String prefix, Object context, Object suffix, Throwable cause) {
        // The cause is attached as the exception's cause, not put into the message. Parts are
        // joined without separators, and null parts print as "null".
        throw new RuntimeException(new StringBuilder(prefix)
                .append(context).append(suffix).toString(), cause);
    }
}
