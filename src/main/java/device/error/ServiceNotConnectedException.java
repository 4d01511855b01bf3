/*
 * Status exception fixed to SERVICE_NOT_CONNECTED, with its standard message.
 */
package device.error;

public class ServiceNotConnectedException extends StatusException {

    public ServiceNotConnectedException() {
        super(StatusException.Status.SERVICE_NOT_CONNECTED);
    }
}
