package app.prefs;

/**
 * Thrown when a preference value is invalid.
 */
public class InvalidValueException extends Exception
{
    public InvalidValueException(String key, String value, Throwable cause)
    {
        // For key "k" and value "x" the message reads: Invalid value 'x' for preference k.
        super("Invalid value '" + value + "' for preference " + key, cause);
    }

    public InvalidValueException(String message)
    {
        super(message);
    }
}
