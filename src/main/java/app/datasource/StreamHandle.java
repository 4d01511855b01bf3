package app.datasource;

import bluetooth.BluetoothException;

import java.io.IOException;

/**
 * A single connection in a stream; read returns -1 at end of stream.
 */
public interface StreamHandle {

    void reset();

    void open(Object handle) throws BluetoothException, IOException;

    boolean isOpen();

    void close();

    int read(byte[] buffer) throws IOException, InterruptedException;

    String describe();

}
