/*
 * Adapts the WebSocket client to the client data source. connect2 creates a client and blocks
 * until the handshake ends, read takes one queued text message at a time and copies its bytes into
 * the caller's buffer, and close drops the client. Client errors reach the data source listener as
 * ConnectionException through onError.
 */
package app.datasource;

import device.error.ConnectionException;

public class WebSocketClientStream extends ClientDataSource implements WebSocketClient.WebSocketClientListener {

    public static final DataSourceType TYPE = DataSourceType.WEBSOCKET_CLIENT;

    public WebSocketClientSettings settings;

    public WebSocketClient client;

    public WebSocketClientStream(WebSocketClientSettings settings, DataSource.Listener listener) {
        super(listener);
        this.settings = settings;
        client = null;
    }

    @Override
    public void disconnect() {
        closeQuietly();
    }

    @Override
    public void onError(Exception ex) {
        notifyError(new ConnectionException(ex));
    }

    @Override
    public void close() {
        if (client != null) {
            client.close();
            client = null;
        }
    }

    @Override
    public DataSourceType getType() {
        return TYPE;
    }

    @Override
    public void connect2(int timeout) throws ConnectionException {
        // Does nothing while a client exists; the timeout argument is not used.
        if (client == null) {
            ConnectionException exception = null;
            try {
                client = new WebSocketClient(this, settings);
                boolean connected = client.connectBlocking();
                if (!connected) {
                    exception = new ConnectionException(ConnectionException.ConnectionError.FAILED);
                }
            } catch (Exception ex) {
                exception = new ConnectionException(ex);
            }

            // On any failure, including a false result from connectBlocking, the client is cleared
            // so the next connect2 tries again.
            if (exception != null) {
                client = null;
                throw exception;
            }
        }
    }

    @Override
    public int read(byte[] buffer) throws ConnectionException {
        try {
            // Blocks until a message or the close marker arrives.
            String message = client.getMessages().take();
            // end-of-stream marker queued when the connection closes
            if (message.equals("\4"))
                return -1;

            // Each message is returned whole; a 5-byte message with a 4-byte buffer fails instead
            // of being split.
            byte[] buf = message.getBytes();
            int count = buf.length;
            if (count > buffer.length)
                throw new IndexOutOfBoundsException("Read buffer too small.");

            System.arraycopy(buf, 0, buffer, 0, count);
            return count;
        } catch (InterruptedException ex) {
            throw new ConnectionException(ex);
        } catch (IndexOutOfBoundsException ex) {
            throw new ConnectionException(ex);
        } catch (Exception ex) {
            throw new ConnectionException(ex);
        }
    }

}
