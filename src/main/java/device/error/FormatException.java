/*
 * Signals input in an unrecognized or malformed format, taking its message from a fixed error list
 * or from free text.
 */
package device.error;

public class FormatException extends Exception {

    /**
     * Only the message text is kept; no field stores the constant, so callers cannot read it back
     * from the exception.
     */
    public enum FormatError {
        UNKNOWN_DEVICE_VERSION,
        UNKNOWN_DATASOURCE_VERSION,
        UNKNOWN_DATASOURCE_TYPE,
        UNKNOWN_REQUEST_METHOD,
        UNKNOWN_RESPONSE_FORMAT,
        UNKNOWN_DATA_ENCODING,
        INVALID_STRING_FORMAT,
        WRONG_OR_MISSING_DEVICE_COUNT;

        @Override
        public String toString() {
            switch (this) {
                case UNKNOWN_DEVICE_VERSION:
                    return "Unknown device version.";

                case UNKNOWN_DATASOURCE_VERSION:
                    return "Unknown data source version.";

                case UNKNOWN_DATASOURCE_TYPE:
                    return "Unknown data source type.";

                case UNKNOWN_REQUEST_METHOD:
                    return "Unknown request method.";

                case UNKNOWN_RESPONSE_FORMAT:
                    return "Unknown response format.";

                case UNKNOWN_DATA_ENCODING:
                    return "Unknown data encoding.";

                case INVALID_STRING_FORMAT:
                    return "Invalid string format.";

                case WRONG_OR_MISSING_DEVICE_COUNT:
                    return "Wrong or missing device count.";

                // Every constant has its own case, so this text only appears for a constant
                // without one.
                default:
                    return "Unknown error";
            }
        }
    }

    public FormatException(FormatError error) {
        super(error.toString());
    }

    public FormatException(FormatError error, Throwable cause) {
        super(error.toString(), cause);
    }

    /**
     * Free-form message with no error constant behind it.
     */
    public FormatException(String message) {
        super(message);
    }
}
