package app.datasource;

import device.error.ConnectionException;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;

/**
 * UDP client: a datagram socket connected to the server address, to which it makes itself known
 * with an empty line, and from which each read takes one datagram.
 */
public class UdpClientDataSource extends ClientDataSource
{
	public static final DataSourceType TYPE = DataSourceType.UDP_CLIENT;

	public UdpClientSettings settings;
	public DatagramSocket socket;

	public UdpClientDataSource(UdpClientSettings settings)
	{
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
		if (socket == null)
		{
			try
			{
				socket = new DatagramSocket();
				socket.connect(new InetSocketAddress(settings.getAddress(), settings.getPort()));
				// A UDP server learns a client only from a datagram: an empty line makes this
				// client known, so that the server can send its codes here.
				socket.send(new DatagramPacket(new byte[] {'\n'}, 1));
			}
			catch (IOException e)
			{
				close();
				throw ConnectionException.fromIOException(e);
			}
		}
	}

	@Override
	public int read(byte[] dest) throws ConnectionException
	{
		return receive(socket, dest);
	}

	/**
	 * Reads one datagram into dest and returns its length.
	 */
	static int receive(DatagramSocket socket, byte[] dest) throws ConnectionException
	{
		DatagramPacket packet = new DatagramPacket(dest, dest.length);
		try
		{
			socket.receive(packet);
		}
		catch (IOException e)
		{
			throw ConnectionException.fromIOException(e);
		}
		return packet.getLength();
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
			socket = null;
		}
	}
}
