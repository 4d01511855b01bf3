package bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The connection of a client that a Bluetooth server accepted.
 */
public interface BluetoothSocket
{
	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;

	String getName();

	String getAddress();
}
