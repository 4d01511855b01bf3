/*
 * Status exception fixed to DEVICE_NOT_CONFIGURED, with its standard message.
 */
package device.error;

public class NotConfiguredException extends StatusException {

    public NotConfiguredException() {
        super(StatusException.Status.DEVICE_NOT_CONFIGURED);
    }
}
