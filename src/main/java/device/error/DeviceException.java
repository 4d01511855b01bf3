/*
 * Wraps errors from several layers into one exception with a numeric code. The layer sets the
 * category: 0 for its own kinds, 0x100 for status, 0x200 for adapter and 0x300 for connection
 * errors. The source enum's ordinal fills the low byte. Connection errors also record which data
 * source operation was running.
 */
package device.error;

public class DeviceException extends ErrorCodeException {

    public enum ErrorKind {
        OK,
        MAX_CONNECTION_ATTEMPTS,
        API_ERROR,
        ADAPTER_ERROR,
        DATASOURCE_ERROR;

        @Override
        public String toString() {

            switch (this) {
                case OK:
                    return "Success";

                case MAX_CONNECTION_ATTEMPTS:
                    return "Max connection attempts";

                case API_ERROR:
                    return "API method execution error";

                case ADAPTER_ERROR:
                    return "Adapter error";

                case DATASOURCE_ERROR:
                    return "Datasource error";

                default:
                    return "Unknown error";
            }
        }
    }

    public enum DatasourceOperation {
        DS_OPEN,
        DS_CLOSE,
        DS_READ,
        DS_WRITE,
        DS_KILL_CLIENT,
        DS_INTERNAL;

        @Override
        public String toString() {
            switch (this) {
                case DS_OPEN:
                    return "Open";

                case DS_CLOSE:
                    return "Close";

                case DS_READ:
                    return "Read";

                case DS_WRITE:
                    return "Write";

                case DS_KILL_CLIENT :
                    return "Kill client";

                case DS_INTERNAL:
                    return "Internal call";

                default:
                    return "Unknown";
            }
        }
    }

    /**
     * Null for every constructor except the connection one.
     */
    public DatasourceOperation operation;

    /**
     * For example, MAX_CONNECTION_ATTEMPTS has ordinal 1 and gives code 0x001, with no cause kept.
     */
    public DeviceException(ErrorKind kind) {
        super(0, kind.ordinal(), kind.toString(), null);
        operation = null;
    }

    public DeviceException(StatusException cause) {
        // INVALID_HANDLE, ordinal 2, gives 0x102. The status exception's own cause is kept rather
        // than the status exception itself.
        super(0x100, cause.getStatus().ordinal(), cause.getMessage(), cause.getCause());
        operation = null;
    }

    public DeviceException(AdapterException cause) {
        super(0x200, cause.getReason().ordinal(), cause.getReason().toString(), cause.getCause());
        operation = null;
    }

    /**
     * A TIMEOUT, ordinal 1, gives 0x301 together with the given operation.
     */
    public DeviceException(ConnectionException cause, DatasourceOperation operation) {
        super(0x300, cause.getError().ordinal(), cause.getMessage(), cause.getCause());
        this.operation = operation;
    }

    public DatasourceOperation getOperation() {
        return operation;
    }
}
