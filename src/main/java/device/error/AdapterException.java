/*
 * Carries an adapter state as the failure reason and uses the state's text as the message.
 */
package device.error;

import com.milerio.stdio.adapter.AdapterState;

public class AdapterException extends Exception {

    public AdapterState reason;

    public AdapterException(AdapterState reason) {
        super(reason.toString());

        this.reason = reason;
    }

    public AdapterState getReason() { return reason; }
}
