/*
 * Status exception fixed to DEVICE_NOT_STOPPED, with its standard message.
 */
package device.error;

public class NotStoppedException extends StatusException {

    public NotStoppedException() {
        super(StatusException.Status.DEVICE_NOT_STOPPED);
    }
}
