/*
 * Throws an IllegalArgumentException whose message is the text, then the index, then a period;
 * "Bad index " and 3 give "Bad index 3.".
 */
package unnamed;

public final class IndexedArgumentThrower {
    public static void throwInvalidArgument(String message, int index) {
        throw new IllegalArgumentException(new StringBuilder(message)
                .append(index)
                .append('.')
                .toString());
    }
}
