// Stand-in for media3's ParserException.createForMalformedContainer (not served): only the members this code calls.
package errors;

import java.io.IOException;

public class ExceptionMessages {
    public static IOException withMessage(Throwable cause, String message) {
        return new IOException(message, cause);
    }
}
