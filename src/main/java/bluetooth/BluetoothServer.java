package bluetooth;

import java.io.IOException;

/**
 * A serial port service that remote devices connect to.
 */
public interface BluetoothServer
{
	/** Waits for the next client */
	BluetoothSocket accept() throws IOException;

	void close() throws IOException;
}
