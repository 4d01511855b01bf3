/*
 * Reports a missing key and names it in the message text.
 */
package device.error;

public class KeyNotFoundException extends Exception {

    public KeyNotFoundException(String key) {
        super(String.format("Key %s not found.", key));
    }
}
