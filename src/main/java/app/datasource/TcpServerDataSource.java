/*
 * TCP server source that serves one client at a time. connect2 binds a ServerSocket on the
 * configured port. The first read accepts a client into the single channel at index 0 and reports
 * it with notifyData, and later reads come from that client. End of stream or any failure in read
 * closes the channel and reports the client through notifyMessage, so the next read waits for a
 * new client. close shuts the channel first and then the server socket.
 */
package app.datasource;

import device.error.ConnectionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class TcpServerDataSource extends ServerDataSource
{
	public static final DataSourceType TYPE = DataSourceType.TCP_SERVER;

	public ServerSocket serverSocket;

	public TcpServerSettings settings;

	public TcpServerDataSource(TcpServerSettings settings, Listener listener)
	{
		super(listener);
		this.settings = settings;
		this.serverSocket = null;
		// The channel is created once here and reused for every client.
		this.channels.add(new AcceptedChannel());
	}

	@Override
	public void disconnect()
	{
		closeQuietly();
	}

	@Override
	public void close() throws ConnectionException
	{
		try
		{
			closeServer();
		}
		catch (Exception e)
		{
			throw new ConnectionException(e);
		}
	}

	@Override
	public DataSourceType getType()
	{
		return TYPE;
	}

	@Override
	public void connect2(int delay)
	{
		if (serverSocket == null)
		{
			ConnectionException error = null;
			try
			{
				// Clears any leftover client fields without closing them.
				channels.get(0).reset();
				serverSocket = new ServerSocket();
				// An InetSocketAddress with only a port binds to the wildcard address, listening
				// on all interfaces.
				serverSocket.bind(new InetSocketAddress(settings.getPort()));
			}
			catch (IOException e)
			{
				error = ConnectionException.fromIOException(e);
			}
			catch (Throwable t)
			{
				error = new ConnectionException(t);
			}
			if (error != null)
			{
				if (serverSocket != null)
				{
					try
					{
						serverSocket.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				serverSocket = null;
				throw sneakyThrow(error);
			}
		}
	}

	/**
	 * Returns the failure instead of throwing it, so closeServer still goes on to close the server
	 * socket.
	 */
	public final Throwable closeChannel(boolean message)
	{
		Exception error = null;
		try
		{
			StreamHandle channel = channels.get(0);
			// The message is sent before close, while describe still has a socket to report.
			if (message) notifyMessage(channel.describe());
			channel.close();
		}
		catch (Exception e)
		{
			error = e;
		}
		return error;
	}

	public final void closeServer() throws ConnectionException
	{
		// No message is sent on a deliberate shutdown.
		Throwable error = closeChannel(false);
		if (serverSocket != null)
		{
			try
			{
				serverSocket.close();
			}
			catch (Throwable t)
			{
				if (error != null) error.printStackTrace();
				error = t;
			}
		}
		serverSocket = null;
		if (error != null) throw new ConnectionException(error);
	}

	@Override
	public int read(byte[] dest) throws ConnectionException
	{
		boolean readFailed = false;
		try
		{
			StreamHandle channel = channels.get(0);

			if (!channel.isOpen())
			{
				// accept blocks until a client connects.
				channel.open(serverSocket);
				notifyData(channel.describe());
			}

			int read = channel.read(dest);

			// End of stream: drop the client connection
			if (read < 0)
			{
				readFailed = true;
			}

			return read;
		}
		catch (IOException e)
		{
			readFailed = true;
			throw ConnectionException.fromIOException(e);
		}
		catch (Exception e)
		{
			readFailed = true;
			throw new ConnectionException(e);
		}
		catch (Error e)
		{
			readFailed = true;
			throw e;
		}
		finally
		{
			// Runs after the return value or exception is already fixed, so the caller still gets
			// the -1 or the error.
			if (readFailed) closeChannel(true);
		}
	}

	/**
	 * Throws a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

	/**
	 * One accepted client connection; a null socket means no client.
	 */
	public class AcceptedChannel implements StreamHandle
	{
		public Socket socket;
		public InputStream input;
		public OutputStream output;

		public AcceptedChannel()
		{
			reset();
		}

		@Override
		public void close()
		{
			Exception error = null;
			if (socket != null)
			{
				try
				{
					input.close();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}

				try
				{
					output.close();
				}
				catch (Throwable e)
				{
					e.printStackTrace();
				}

				try
				{
					socket.close();
				}
				catch (Exception e)
				{
					error = e;
				}
				// Resetting after the close attempts makes isOpen false even when closing failed.
				reset();
			}
			// Only a failure closing the socket is rethrown; failures closing the streams are
			// printed.
			if (error != null) throw sneakyThrow(error);
		}

		@Override
		public boolean isOpen()
		{
			return socket != null;
		}

		@Override
		public int read(byte[] dest) throws IOException
		{
			return input.read(dest);
		}

		@Override
		public void open(Object source) throws IOException
		{
			socket = ((ServerSocket) source).accept();
			if (socket != null)
			{
				input = socket.getInputStream();
				output = socket.getOutputStream();
			}
		}

		@Override
		public void reset()
		{
			socket = null;
			input = null;
			output = null;
		}

		@Override
		public String describe()
		{
			if (socket != null)
			{
				// Uses the form InetAddress.toString gives, followed by a colon and the client's
				// port.
				return socket.getInetAddress().toString() + ":" + socket.getPort();
			}
			else return null;
		}
	}
}
