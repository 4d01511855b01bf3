/*
 * Adapts the WebSocket server to the server data source. connect2 creates and starts the server.
 * The one WebSocketServerChannel at channels index 0 keeps no state of its own: it reads the
 * server's message queue, checks its connection and closes it. The server's open and close
 * callbacks become data and message notifications carrying the remote address, and its errors
 * become ConnectionException notifications. stopServer stops and drops the server, after which
 * connect2 can start a new one.
 */
package app.datasource;

import device.error.ConnectionException;

public class WebSocketServerStream extends ServerDataSource implements WebSocketServer.WebSocketServerListener {

    public static final DataSourceType TYPE = DataSourceType.WEBSOCKET_SERVER;

    public class WebSocketServerChannel implements StreamHandle {

        public WebSocketServerChannel() {
            reset();
        }

        @Override
        public void reset() {
        }

        @Override
        public void open(Object handle) {
        }

        @Override
        public boolean isOpen() {
            // Also false when there is no server, since that failure is caught.
            try {
                return getServer(WebSocketServerStream.this).isConnected();
            } catch (Exception ex) {
                return false;
            }
        }

        @Override
        public void close() {
            getServer(WebSocketServerStream.this).closeConnection();
        }

        @Override
        public int read(byte[] buffer) throws InterruptedException {
            // Blocks until a message or the close marker is queued; the marker yields -1.
            String message = getServer(WebSocketServerStream.this).getMessages().take();
            // end-of-stream marker queued when the connection closes
            if (!message.equals("\4")) {
                byte[] buf = message.getBytes();
                int count = buf.length;
                if (count > buffer.length)
                    throw new IndexOutOfBoundsException("Read buffer too small.");
                System.arraycopy(buf, 0, buffer, 0, count);
                return count;
            }
            return -1;
        }

        @Override
        public String describe() {
            // Null when there is no server or no connected client.
            return ((getServer(WebSocketServerStream.this) != null) && (getServer(WebSocketServerStream.this).getRemoteAddress() != null)) ? getServer(WebSocketServerStream.this).getRemoteAddress().toString() : null;
        }

    }


    public WebSocketServerSettings settings;

    public WebSocketServer server;

    public static WebSocketServer getServer(WebSocketServerStream stream) {
        return stream.server;
    }

    public WebSocketServerStream(WebSocketServerSettings settings, DataSource.Listener listener) {
        super(listener);
        this.settings = settings;
        server = null;
        channels.add(new WebSocketServerChannel());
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
    public void close() throws ConnectionException {
        try {
            stopServer();
        } catch (Exception ex) {
            throw new ConnectionException(ex);
        }
    }

    @Override
    public void onOpen(Object handle) {
        // The handle is the remote address passed from the server's onOpen.
        notifyData(handle);
    }

    @Override
    public void onClose(Object handle) {
        notifyMessage(handle);
    }

    @Override
    public DataSourceType getType() {
        return TYPE;
    }

    @Override
    public void connect2(int timeout) throws ConnectionException {
        if (server == null) {
            ConnectionException exception = null;
            try {
                server = new WebSocketServer(this, settings.getPort(), settings.getSsl());
                // start runs the server on its own thread; if creation or start fails, server is
                // cleared so a later connect2 can retry.
                server.start();
            } catch (Exception ex) {
                exception = new ConnectionException(ex);
            }

            if (exception != null) {
                server = null;
                throw exception;
            }
        }
    }

    public final void stopServer() throws InterruptedException {
        if (server != null) {
            // stop can throw InterruptedException, which close wraps in ConnectionException.
            server.stop();
            server = null;
        }
    }

    @Override
    public int read(byte[] buffer) throws ConnectionException {
        try {
            // Every failure from the channel, including an interrupt or a too-small buffer, is
            // wrapped in ConnectionException.
            return channels.get(0).read(buffer);
        } catch (Exception ex) {
            throw new ConnectionException(ex);
        }
    }

}
