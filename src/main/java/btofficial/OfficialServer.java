/*
 * Wraps a platform RFCOMM server socket. accept blocks until a remote device connects, then
 * returns that client behind the program's own socket interface, whose stream, close and identity
 * calls pass straight through to the platform socket.
 */
package btofficial;

import android.annotation.SuppressLint;
import android.bluetooth.BluetoothServerSocket;

import bluetooth.BluetoothServer;
import bluetooth.BluetoothSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * RFCOMM server socket of the serial port profile.
 */
@SuppressLint("MissingPermission")
public class OfficialServer implements BluetoothServer
{
	public final BluetoothServerSocket server;

	public OfficialServer(BluetoothServerSocket server)
	{
		this.server = server;
	}

	@Override
	public BluetoothSocket accept() throws IOException
	{
		final android.bluetooth.BluetoothSocket client = server.accept();
		return new BluetoothSocket()
		{
			@Override
			public InputStream getInputStream() throws IOException
			{
				return client.getInputStream();
			}

			@Override
			public OutputStream getOutputStream() throws IOException
			{
				return client.getOutputStream();
			}

			@Override
			public void close() throws IOException
			{
				client.close();
			}

			@Override
			public String getName()
			{
				// Name and address are read from the remote device on each call rather than stored
				// when the client was accepted.
				return client.getRemoteDevice().getName();
			}

			@Override
			public String getAddress()
			{
				return client.getRemoteDevice().getAddress();
			}
		};
	}

	@Override
	public void close() throws IOException
	{
		server.close();
	}
}
