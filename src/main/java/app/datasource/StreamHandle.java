/*
 * Describes one server-side client connection: opened from a server handle, read, described for
 * notifications, closed or reset.
 */
package app.datasource;

import com.milerio.bluetooth.TBluetoothException;

import java.io.IOException;

public interface StreamHandle {

    void reset();

    void open(Object handle) throws TBluetoothException, IOException;

    boolean isOpen();

    void close();

    int read(byte[] buffer) throws IOException, InterruptedException;

    String describe();

}
