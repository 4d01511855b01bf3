/*
 * Wraps the java_websocket server to serve one client at a time and queue its text messages for a
 * reader. onConnect refuses new connections while one is held. onOpen records the connection and
 * remote address and tells the listener, and onClose clears them and queues the end-of-stream
 * marker. With SSL on, the constructor installs an SSL factory before start so accepted sockets
 * use TLS.
 */
package app.datasource;

import app.compat2.SslContexts;

import java.net.InetSocketAddress;
import java.nio.channels.SelectionKey;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLContext;

public class WebSocketServer extends org.java_websocket.server.WebSocketServer {

    public interface WebSocketServerListener {
        void onError(Exception ex);
        void onOpen(Object handle);
        void onClose(Object handle);
    }

    public WebSocketServerListener listener;

    public ArrayBlockingQueue<String> messages;
    /**
     * Non-null while a client is connected; onConnect, isConnected and closeConnection all depend
     * on it.
     */
    public org.java_websocket.WebSocket connection;
    public InetSocketAddress remoteAddress;

    public WebSocketServer(WebSocketServerListener listener, int port, SslSettings ssl) throws java.io.IOException, java.security.GeneralSecurityException {
        super(new InetSocketAddress(port));

        // Holds at most 1024 unread messages. put waits for room when the queue is
        // full.
        messages = new ArrayBlockingQueue<String>(1024);
        connection = null;
        remoteAddress = null;

        this.listener = listener;

        if (ssl.isSecure()) {
            SSLContext context;
            if (ssl.isKeystoreEnabled()) {
                // The keystore supplies the server key under the configured alias.
                context = SslContexts.createSslContext("TLS", null, SslContexts.loadKeyStore(ssl.toConfig()), ssl.getKeyAlias());
            } else {
                context = SslContexts.createSslContext("TLS", null);
            }
            setWebSocketFactory(new org.java_websocket.server.DefaultSSLWebSocketServerFactory(context));
        }
    }

    @Override
    public void onMessage(org.java_websocket.WebSocket socket, String message) {
        try {
            messages.put(message);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onOpen(org.java_websocket.WebSocket socket, org.java_websocket.handshake.ClientHandshake handshake) {
        connection = socket;
        remoteAddress = socket.getRemoteSocketAddress();
        listener.onOpen(remoteAddress);
    }

    @Override
    public void onClose(org.java_websocket.WebSocket socket, int code, String reason, boolean remote) {
        // The listener hears only of closes started by the remote side; the marker below is queued
        // for every close.
        if (remote)
            listener.onClose(remoteAddress);
        connection = null;
        remoteAddress = null;
        // end-of-stream marker for readers
        try {
            messages.put("\4");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onError(org.java_websocket.WebSocket socket, Exception ex) {
        listener.onError(ex);
    }

    @Override
    public void onStart() {
    }

    // only one client connection is accepted at a time
    @Override
    public boolean onConnect(SelectionKey key) {
        return (connection == null);
    }

    public void closeConnection() {
        org.java_websocket.WebSocket connection = this.connection;
        if (connection != null) {
            // 1001 is the WebSocket going-away close code.
            connection.close(1001);
            // Cleared here as well as in onClose, so isConnected is false at once and onConnect admits a new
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
