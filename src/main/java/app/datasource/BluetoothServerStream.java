/*
 * Runs a Bluetooth server socket under a configured service name and reads bytes from one accepted
 * client at a time. connect2 only creates the server socket. The client is accepted on the first
 * read, through the single BluetoothServerChannel held at channels index 0. When a read reaches
 * end of stream or fails, the channel is closed and listeners are notified, so the next read
 * accepts a new client on the same server socket. closeServer tears down both the channel and the
 * server socket.
 */
package app.datasource;

import com.milerio.stdio.adapter.AdapterState;
import bluetooth.BluetoothAdapterApi;
import com.milerio.bluetooth.TBluetoothException;
import bluetooth.BluetoothServer;
import bluetooth.BluetoothSocket;
import core.AppRuntime;
import device.error.ConnectionException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothServerStream extends ServerDataSource {

    public static final DataSourceType TYPE = DataSourceType.BLUETOOTH_SERVER;

    public SppSettings settings;

    public BluetoothAdapterApi adapter;
    public BluetoothServer serverSocket;

    /**
     * Wraps one accepted client; a null socket means no client, and input and output are set only
     * together with it.
     */
    public class BluetoothServerChannel implements StreamHandle {

        public BluetoothSocket socket;
        public InputStream input;
        public OutputStream output;

        public BluetoothServerChannel() {
            reset();
        }

        @Override
        public void reset() {
            socket = null;
            input = null;
            output = null;
        }

        @Override
        public void open(Object handle) throws TBluetoothException, IOException {
            // read passes the server socket as the handle; accept blocks for a client, and if it
            // returns null the channel stays closed.
            socket = ((BluetoothServer)handle).accept();
            if (socket != null) {
                input = socket.getInputStream();
                output = socket.getOutputStream();
            }
        }

        @Override
        public boolean isOpen() {
            return (socket != null);
        }

        @Override
        public void close() {
            // A failure closing the socket is rethrown unchecked after reset, so the channel
            // already reads as closed; stream close failures are only printed.
            Exception exception = null;
            if (socket != null) {
                try {
                    input.close();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                try {
                    output.close();
                } catch (Throwable ex) {
                    ex.printStackTrace();
                }
                try {
                    socket.close();
                } catch (Exception ex) {
                    exception = ex;
                }
                reset();
            }
            if (exception != null)
                throwUnchecked(exception);
        }

        @Override
        public int read(byte[] buffer) throws IOException {
            return input.read(buffer);
        }

        @Override
        public String describe() {
            // For example "name [address]"; null when no client is held, which is then what the
            // notifications receive.
            return (socket != null) ? (socket.getName() + " [" + socket.getAddress() + "]") : null;
        }

    }


    public BluetoothServerStream(SppSettings settings, DataSource.Listener listener) {
        super(listener);
        this.settings = settings;
        adapter = AppRuntime.getInstance().getDeviceManager().getBluetoothAdapter();
        serverSocket = null;
        // Exactly one channel is added; connect2, closeChannel and read all use index 0.
        channels.add(new BluetoothServerChannel());
    }

    @Override
    public void disconnect() {
        closeQuietly();
    }

    @Override
    public void close() throws ConnectionException {
        try {
            closeServer();
        } catch (Exception ex) {
            throw new ConnectionException(ex);
        }
    }

    @Override
    public AdapterState getState2() {
        return adapter.getState();
    }

    @Override
    public DataSourceType getType() {
        return TYPE;
    }

    @Override
    public void connect2(int timeout) throws ConnectionException {
        // Does nothing while a server socket exists; the timeout argument is not used, and the
        // channel's client fields are cleared before the new server socket is created.
        if (serverSocket == null) {
            try {
                StreamHandle channel = channels.get(0);
                channel.reset();
                serverSocket = adapter.createServerSocket(settings.getServiceName());
            } catch (Throwable ex) {
                throw new ConnectionException(ex);
            }
        }
    }

    /**
     * Returns the failure instead of throwing so closeServer can still close the server socket;
     * with notify set, the client's description is sent before the close, while it still names the
     * dropped client.
     */
    public final Exception closeChannel(boolean notify) {
        Exception exception = null;
        try {
            StreamHandle channel = channels.get(0);
            if (notify)
                notifyMessage(channel.describe());

            channel.close();
        } catch (Exception ex) {
            exception = ex;
        }
        return exception;
    }

    public final void closeServer() throws ConnectionException {
        // The channel is closed first without notifying; if both closes fail, the server socket
        // failure is thrown and the channel failure is only printed.
        Throwable exception = closeChannel(false);
        try {
            if (serverSocket != null)
                serverSocket.close();
        } catch (Throwable ex) {
            if (exception != null) {
                exception.printStackTrace();
            }
            exception = ex;
        }
        // Cleared even after a failure so connect2 can create a fresh server socket.
        serverSocket = null;
        if (exception != null)
            throw new ConnectionException(exception);
    }

    @Override
    public int read(byte[] buffer) throws ConnectionException {
        try {
            StreamHandle dataChannel = channels.get(0);
            // A read with no client blocks in accept until one connects, then reports the client's
            // description through notifyData.
            if (!dataChannel.isOpen()) {
                dataChannel.open(serverSocket);
                notifyData(dataChannel.describe());
            }
            int count = dataChannel.read(buffer);
            // At end of stream the channel is closed with notification and -1 is returned, so the
            // following read waits for a new client.
            if (count < 0)
                closeChannel(true);
            return count;
        } catch (IOException ex) {
            try {
                // an IOException mentioning "-1" is treated as end of stream
                if (ex.getMessage() == null || ex.getMessage().indexOf("-1") < 0)
                    throw new ConnectionException(ConnectionException.ConnectionError.IO_ERROR, ex);
            } finally {
                // The channel is closed whether the IOException is rethrown or turned into end of
                // stream.
                closeChannel(true);
            }
            return -1;
        } catch (Throwable ex) {
            try {
                throw new ConnectionException(ex);
            } finally {
                closeChannel(true);
            }
        }
    }

    // Rethrows a checked exception from a method that does not declare it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> void throwUnchecked(Throwable ex) throws T {
        // The cast to T is erased at run time, so the original exception object is thrown
        // unchanged.
        throw (T) ex;
    }

}
