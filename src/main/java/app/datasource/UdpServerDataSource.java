/*
 * Receives datagrams on a local port. connect2 binds a datagram socket to the configured port, and
 * read takes one datagram at a time through the receive helper it shares with the UDP client.
 * close releases the socket and clears the field, so a later connect2 binds a new one. The socket
 * field is the only state these calls share, and read needs connect2 to have run first.
 */
package app.datasource;

import device.error.ConnectionException;

import java.io.IOException;
import java.net.DatagramSocket;

/**
 * UDP server: a datagram socket bound to the port, from which each read takes one datagram.
 */
public class UdpServerDataSource extends ServerDataSource
{
	public static final DataSourceType TYPE = DataSourceType.UDP_SERVER;

	public UdpServerSettings settings;
	public DatagramSocket socket;

	public UdpServerDataSource(UdpServerSettings settings, Listener listener)
	{
		super(listener);
		this.settings = settings;
	}

	@Override
	public DataSourceType getType()
	{
		return TYPE;
	}

	@Override
	public void connect2(int delay) throws ConnectionException
	{
		// A second connect2 keeps the socket that is already bound.
		if (socket == null)
		{
			try
			{
				socket = new DatagramSocket(settings.getPort());
			}
			catch (IOException e)
			{
				// No close is needed here: when the constructor throws, socket is never assigned.
				throw ConnectionException.fromIOException(e);
			}
		}
	}

	@Override
	public int read(byte[] dest) throws ConnectionException
	{
		return UdpClientDataSource.receive(socket, dest);
	}

	@Override
	public void disconnect()
	{
		closeQuietly();
	}

	@Override
	public void close()
	{
		if (socket != null)
		{
			socket.close();
			// Clearing the field lets the next connect2 bind a new socket.
			socket = null;
		}
	}
}
