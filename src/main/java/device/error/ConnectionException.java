/*
 * Sorts network failures into a fixed set of connection errors, each with readable text used as
 * the exception message. fromIOException first classifies an IOException by its type. It hands
 * socket errors to fromSocketException, which checks the OS errno, then the message, then the
 * exception type. DeviceException later turns the chosen error's ordinal into a numeric code.
 */
package device.error;

import app.compat2.ErrnoCompat;

import android.system.OsConstants;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLException;

public class ConnectionException extends Exception {

    /**
     * Ordinals feed DeviceException codes, so reordering or inserting constants changes the
     * numbers reported.
     */
    public enum ConnectionError {
        FAILED,
        TIMEOUT,
        NET_UNREACH,
        HOST_UNREACH,
        CONN_CLOSED,
        CONN_ABORTED,
        CONN_REFUSED,
        AUTH_FAILED,
        SSL_FAILED,
        NOT_CONNECTED,
        NO_CLIENT_CONNECTED,
        IO_ERROR,
        INVALID_CHARSET,
        INVALID_CONTENT_TYPE;

        @Override
        public String toString() {
            switch (this) {
                case FAILED:
                    return "Unspecified error";

                case TIMEOUT:
                    return "Timeout";

                case NET_UNREACH:
                    return "Network unreachable";

                case HOST_UNREACH:
                    return "Host unreachable";

                case CONN_CLOSED:
                    return "Connection closed";

                case CONN_ABORTED:
                    return "Connection aborted";

                case CONN_REFUSED:
                    return "Connection refused";

                case AUTH_FAILED:
                    return "Authentication failed";

                case SSL_FAILED:
                    return "SSL failed";

                case IO_ERROR:
                    return "IO error";

                case NOT_CONNECTED:
                    return "Not connected";

                case NO_CLIENT_CONNECTED:
                    return "No client connected";

                case INVALID_CHARSET:
                    return "Invalid charset";

                case INVALID_CONTENT_TYPE:
                    return "Invalid content type";

                default:
                    return "Unknown error";
            }
        }
    }

    /**
     * Set by every constructor; the throwable-only constructor always stores FAILED.
     */
    public ConnectionError error;

    public ConnectionException(ConnectionError error) {
        super(error.toString());
        this.error = error;
    }

    public ConnectionException(ConnectionError error, Throwable cause) {
        super(error.toString(), cause);
        this.error = error;
    }

    /**
     * Uses the cause's message when there is one, otherwise the FAILED text. The recorded cause is
     * the given throwable's own cause, not the throwable itself.
     */
    public ConnectionException(Throwable cause) {
        super(cause != null && cause.getMessage() != null ?
                        cause.getMessage() : ConnectionError.FAILED.toString(),
                cause != null ? cause.getCause() : null);
        this.error = ConnectionError.FAILED;
    }

    public ConnectionError getError() {
        return error;
    }

    /**
     * Checks run in order and the first match wins. Any IOException not listed becomes IO_ERROR,
     * with the original kept as the cause.
     */
    public static ConnectionException fromIOException(IOException ex) {

        if (ex instanceof UnknownHostException) {
            return new ConnectionException(ConnectionError.HOST_UNREACH, ex);

        } else if (ex instanceof SocketException) {
            return fromSocketException((SocketException)ex);

        } else if (ex instanceof SocketTimeoutException) {
            return new ConnectionException(ConnectionError.TIMEOUT, ex);

        } else if (ex instanceof SSLException) {
            return new ConnectionException(ConnectionError.SSL_FAILED, ex);

        } else {
            return new ConnectionException(ConnectionError.IO_ERROR, ex);
        }
    }

    public static ConnectionException fromSocketException(SocketException ex) {
        ConnectionException other = null;

        // The errno is taken from the wrapped cause; a result of 0 sends classification to the
        // message text instead.
        int errCode = ErrnoCompat.getErrno(ex.getCause());

        if (errCode != 0) {
            if (errCode == OsConstants.ENETUNREACH) {
                other = new ConnectionException(ConnectionError.NET_UNREACH, ex);

            } else if (errCode == OsConstants.ETIMEDOUT) {
                other = new ConnectionException(ConnectionError.TIMEOUT, ex);

            } else if (errCode == OsConstants.ECONNABORTED) {
                other = new ConnectionException(ConnectionError.CONN_ABORTED, ex);

            } else if (errCode == OsConstants.ECONNRESET) {
                // A reset connection is reported the same as an aborted one.
                other = new ConnectionException(ConnectionError.CONN_ABORTED, ex);

            } else if (errCode == OsConstants.ECONNREFUSED) {
                other = new ConnectionException(ConnectionError.CONN_REFUSED, ex);
            }

        } else {
            String msg = ex.getMessage();
            // indexOf must exceed 0, so the word counts only when it appears after the first
            // character of the message.
            if (msg != null && msg.indexOf("unreachable") > 0) {
                other = new ConnectionException(ConnectionError.NET_UNREACH, ex);
            }
        }

        // Reached for an errno with no mapping or a message without the word. A ConnectException
        // becomes HOST_UNREACH; any other socket error becomes FAILED, with its message taken from
        // the exception.
        if (other == null) {
            if (ex instanceof ConnectException) {
                other = new ConnectionException(ConnectionError.HOST_UNREACH, ex);

            } else {
                other = new ConnectionException(ex);
            }
        }
        return other;
    }

}
