package app.sheets;

/**
 * A spreadsheet could not be read or written.
 */
public class SheetsException extends Exception {

    public SheetsException(String message) {
        super(message);
    }

    public SheetsException(String message, Throwable cause) {
        super(message, cause);
    }
}
