package app.datasource;

import app.compat2.SslContexts;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLContext;

/**
 * Accepts WebSocket clients and queues their text messages for WebSocketServerStream.
 */
public class WebSocketServer extends q5.c_2 {

    public interface WebSocketServerListener {
        void onError(Exception ex);
        void onOpen(Object handle);
        void onClose(Object handle);
    }

    public WebSocketServerListener listener;

    public ArrayBlockingQueue<String> messages;
    public h5.d_2 connection;
    public InetSocketAddress remoteAddress;

    public WebSocketServer(WebSocketServerListener listener, int port, SslSettings ssl) {
        super(new InetSocketAddress(port));

        // Holds at most 1024 unread messages. add throws IllegalStateException when the queue is
        // full.
        messages = new ArrayBlockingQueue<String>(1024);
        connection = null;
        remoteAddress = null;

        this.listener = listener;

        if (ssl.isSecure()) {
            SSLContext context;
            if (ssl.isKeystoreEnabled()) {
                context = SslContexts.createKeyStoreSslContext("TLS", null, SslContexts.loadKeyStore(ssl.toConfig()), ssl.getKeyAlias());
            } else {
                context = SslContexts.createSslContext("TLS", null);
            }
            i0(new q5.a_2(context));
        }
    }

    @Override
    public void a0(h5.d_2 socket, String message) {
        messages.add(message);
    }

    @Override
    public void c0(h5.d_2 socket, o5.a_2 handshake) {
        connection = socket;
        remoteAddress = socket.p();
        // The stored address is what onOpen, onClose and describe report.
        listener.onOpen(remoteAddress);
    }

    @Override
    public void V(h5.d_2 socket, int code, String reason, boolean remote) {
        // onClose is only sent when remote is true. The connection is cleared and the marker
        // queued either way.
        if (remote)
            listener.onClose(remoteAddress);
        connection = null;
        remoteAddress = null;
        // end-of-stream marker for readers
        messages.add("\4");
    }

    @Override
    public void Z(h5.d_2 socket, Exception ex) {
        listener.onError(ex);
    }

    @Override
    public void d0() {
    }

    // only one client connection is accepted at a time
    @Override
    public boolean Y(SelectionKey key) {
        return (connection == null);
    }

    public void closeConnection() {
        h5.d_2 connection = this.connection;
        if (connection != null) {
            connection.g(1001);
            // Cleared here as well as in V, so isConnected is false at once and Y admits a new
            // client.
            this.connection = null;
        }
    }

    public InetSocketAddress getRemoteAddress() {
        return remoteAddress;
    }

    public ArrayBlockingQueue<String> getMessages() {
        return messages;
    }

    public boolean isConnected() {
        return (connection != null);
    }


}
