/*
 * Connects as a Bluetooth client to the device given by a BluetoothSettings address and reads raw
 * bytes from it. connect2 gets a connection from findDevice, opens it and caches its input and
 * output streams. read pulls from the cached input stream, and close or disconnect releases all
 * three and sets them to null. The socket field doubles as the connected flag, because connect2,
 * close and findDevice all branch on whether it is null. getState2 refines the adapter's READY
 * state by checking that the remote device can be created and is paired.
 */
package app.datasource;

import com.milerio.stdio.adapter.AdapterState;
import bluetooth.BluetoothAdapterApi;
import bluetooth.BluetoothConnection;
import com.milerio.bluetooth.TBluetoothException;
import core.AppRuntime;
import device.error.ConnectionException;
import device.error.NotConnectedException;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BluetoothClientStream extends ClientDataSource {

    public static final DataSourceType TYPE = DataSourceType.BLUETOOTH_CLIENT;

    public BluetoothSettings settings;

    public BluetoothAdapterApi adapter;

    /**
     * Non-null only between a successful connect2 and the next close; inputStream and outputStream
     * are set and cleared together with it.
     */
    public BluetoothConnection socket;
    public InputStream inputStream;
    public OutputStream outputStream;


    public BluetoothClientStream(BluetoothSettings settings) {
        this.settings = settings;
        adapter = AppRuntime.getInstance().getDeviceManager().getBluetoothAdapter();
        socket = null;
        inputStream = null;
        outputStream = null;
    }

    @Override
    public void disconnect() {
        closeQuietly();
    }

    @Override
    public void close() throws ConnectionException {
        if (socket != null) {
            // Only a failure closing the socket itself is rethrown; stream close failures are
            // printed and passed over so the socket close is still attempted.
            Exception exception = null;
            try {
                inputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                outputStream.close();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            try {
                socket.close();
            } catch (Exception ex) {
                exception = ex;
            }
            // Cleared even when socket.close failed, so the next connect2 builds a new connection
            // instead of reusing the failed one.
            socket = null;
            inputStream = null;
            outputStream = null;
            if (exception != null)
                throw new ConnectionException(exception);
        }
    }

    @Override
    public AdapterState getState2() {
        AdapterState state = adapter.getState();
        // Only READY is refined; any other adapter state is returned as it is.
        if (state == AdapterState.READY) {
            try {
                if (findDevice() == null) {
                    state = AdapterState.BT_DEVICE_NOT_FOUND;
                } else if (!findDevice().isPaired()) {
                    state = AdapterState.BT_DEVICE_NOT_PAIRED;
                }
            } catch (TBluetoothException ex) {
                // A failure creating the remote device is reported as not found instead of being
                // thrown.
                state = AdapterState.BT_DEVICE_NOT_FOUND;
            }
        }
        return state;
    }

    @Override
    public DataSourceType getType() {
        return TYPE;
    }

    @Override
    public void connect2(int timeout) throws ConnectionException {
        // Calling connect2 while connected does nothing, and the timeout argument is not used.
        if (socket == null) {
            try {
                socket = findDevice();
                socket.connect();
                inputStream = socket.getInputStream();
                outputStream = socket.getOutputStream();
            } catch (Exception ex) {
                // socket is still null if findDevice threw, or set if connect or stream retrieval
                // failed; the partial connection is closed and all fields reset so the source
                // stays disconnected.
                if (socket != null) {
                    try {
                        socket.close();
                    } catch (Exception closeEx) {
                        closeEx.printStackTrace();
                    }
                }
                socket = null;
                inputStream = null;
                outputStream = null;
                throw new ConnectionException(ex);
            }
        }
    }

    public final BluetoothConnection findDevice() throws TBluetoothException {
        // Returns the live connection while connected; otherwise each call asks the adapter for a
        // new unconnected one built from the settings' address and secure flag.
        BluetoothConnection connection = this.socket;
        if (connection != null) {
            return connection;
        } else {
            return adapter.createRemoteDevice(settings.getAddress(), settings.isSecure());
        }
    }

    @Override
    public int read(byte[] buffer) throws ConnectionException {
        // Returns what InputStream.read returns, a byte count or -1 at end of stream, and throws
        // NotConnectedException when no connect2 has succeeded.
        if (inputStream != null) {
            try {
                return inputStream.read(buffer);
            } catch (IOException ex) {
                throw ConnectionException.fromIOException(ex);
            } catch (Throwable ex) {
                throw new ConnectionException(ex);
            }
        } else {
            throw new NotConnectedException();
        }
    }


}
