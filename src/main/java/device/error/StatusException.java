/*
 * Reports a service or device state failure as one Status constant. The constant's text becomes
 * the exception message, and the constant is kept for callers.
 */
package device.error;

public class StatusException extends Exception {

    /**
     * DeviceException turns these ordinals into codes of 0x100 plus the ordinal, so constant order
     * is part of the reported numbers. For example, UNEXPECTED gives 0x107.
     */
    public enum Status {
        OK,
        SERVICE_NOT_CONNECTED,
        INVALID_HANDLE,
        DEVICE_NOT_CONFIGURED,
        DEVICE_NOT_STARTED,
        DEVICE_NOT_STOPPED,
        NO_CLIENT_CONNECTED,
        UNEXPECTED;

        @Override
        public String toString() {
            switch (this) {
                case OK:
                    return "Success.";

                case SERVICE_NOT_CONNECTED:
                    return "Service not connected.";

                case INVALID_HANDLE:
                    return "Invalid handle.";

                case DEVICE_NOT_CONFIGURED:
                    return "Device not configured.";

                case DEVICE_NOT_STARTED:
                    return "Device not started.";

                case DEVICE_NOT_STOPPED:
                    return "Device not stopped.";

                case NO_CLIENT_CONNECTED:
                    return "No client connected.";

                case UNEXPECTED:
                    return "Unexpected error.";

                default:
                    return "Unknown error";
            }
        }
    }

    /**
     * Fixed at construction; each subclass passes its own constant.
     */
    public Status status;

    public StatusException(Status status) {
        super(status.toString());
        this.status = status;
    }

    public Status getStatus() {
        return status;
    }
}
