/*
 * Status exception fixed to DEVICE_NOT_STARTED, with its standard message.
 */
package device.error;

public class NotStartedException extends StatusException {

    public NotStartedException() {
        super(StatusException.Status.DEVICE_NOT_STARTED);
    }

}
