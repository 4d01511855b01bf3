/*
 * Status exception fixed to UNEXPECTED, with the Unexpected error message.
 */
package device.error;

public class UnexpectedException extends StatusException {

    public UnexpectedException() {
        super(StatusException.Status.UNEXPECTED);
    }

}
