/*
 * Status exception fixed to INVALID_HANDLE, with its standard message.
 */
package device.error;

public class InvalidHandleException extends StatusException {

    public InvalidHandleException() {
        super(StatusException.Status.INVALID_HANDLE);
    }

}
