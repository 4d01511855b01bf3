package bluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A serial connection to a remote Bluetooth device.
 */
public interface BluetoothConnection
{
	void connect() throws IOException;

	InputStream getInputStream() throws IOException;

	OutputStream getOutputStream() throws IOException;

	void close() throws IOException;

	boolean isPaired();
}
