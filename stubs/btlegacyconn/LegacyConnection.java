package btlegacyconn;

import bluetooth.BluetoothConnection;
import btlegacy.RemoteBluetooth;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stand-in for the serial connection of the Bluetooth library of Android 1.x: without that stack
 * it cannot connect.
 */
public class LegacyConnection implements BluetoothConnection
{
	public final RemoteBluetooth device;

	public LegacyConnection(RemoteBluetooth device)
	{
		this.device = device;
	}

	@Override
	public void connect() throws IOException
	{
		throw new IOException("No Android 1.x Bluetooth stack to connect to " + device.address);
	}

	@Override
	public InputStream getInputStream() throws IOException
	{
		throw new IOException("Not connected");
	}

	@Override
	public OutputStream getOutputStream() throws IOException
	{
		throw new IOException("Not connected");
	}

	@Override
	public void close()
	{
	}

	@Override
	public boolean isPaired()
	{
		return false;
	}
}
