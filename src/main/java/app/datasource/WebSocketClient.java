/*
 * Wraps the java_websocket client so incoming text messages go into a bounded queue that a reader
 * takes from, with the marker string queued on close as end of stream. Errors are forwarded to the
 * listener. When the settings ask for SSL, the constructor installs an SSL socket before any
 * connect.
 */
package app.datasource;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.ssl.SSLSocket;

public class WebSocketClient extends org.java_websocket.client.WebSocketClient {

    public interface WebSocketClientListener {
        void onError(Exception ex);
    }

    public WebSocketClientListener listener;

    public ArrayBlockingQueue<String> messages;

    public ArrayBlockingQueue<String> getMessages() {
        return messages;
    }

    public WebSocketClient(WebSocketClientListener listener, WebSocketClientSettings settings) throws URISyntaxException, IOException, java.security.GeneralSecurityException {
        super(settings.getUri());
        // Holds at most 1024 unread messages. put waits for space when the queue is
        // full.
        messages = new ArrayBlockingQueue<String>(1024);
        if (settings.getSsl().isSecure()) {
            SSLSocket sslSocket = settings.createSocket2(null);
            // Installed before connecting so the handshake runs over the SSL socket.
            setSocket(sslSocket);
        }
        this.listener = listener;
    }

    @Override
    public void onMessage(String message) {
        try {
            messages.put(message);
        } catch (InterruptedException e) {
            // The interrupt status is restored and the message is dropped.
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onOpen(org.java_websocket.handshake.ServerHandshake handshakedata) {
    }

    @Override
    public void onClose(int code, String reason, boolean remote) {
        // end-of-stream marker for readers
        try {
            // Queued on every close so a reader blocked in take wakes and sees end of stream.
            messages.put("\4");
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    public void onError(Exception ex) {
        listener.onError(ex);
    }

}
