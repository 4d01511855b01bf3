/*
 * Connection exception fixed to NOT_CONNECTED, with the Not connected message.
 */
package device.error;

public class NotConnectedException extends ConnectionException {

    public NotConnectedException() {
        super(ConnectionException.ConnectionError.NOT_CONNECTED);
    }
}
