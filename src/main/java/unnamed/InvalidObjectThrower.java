/*
 * Throws the checked InvalidObjectException with the message, the index and a trailing period, so
 * callers must declare or catch it; "field " and 2 give "field 2.".
 */
package unnamed;

import java.io.InvalidObjectException;

public final class InvalidObjectThrower {
    public static void throwInvalidObject(String message, int index) throws InvalidObjectException {
        throw new InvalidObjectException(new StringBuilder(message)
                .append(index)
                .append('.')
                .toString());
    }
}
