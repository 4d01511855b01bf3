/*
 * TCP client source. connect2 opens a socket to the configured address and port and keeps its
 * streams for read, and close tears them down. A null socket means not connected, and connect2
 * does nothing while a socket is held.
 */
package app.datasource;

import device.error.ConnectionException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;

public class TcpClientDataSource extends ClientDataSource
{
	public static final DataSourceType TYPE = DataSourceType.TCP_CLIENT;

	public TcpClientSettings settings;

	public Socket socket;

	public InputStream input;

	public OutputStream output;

	public TcpClientDataSource(TcpClientSettings settings)
	{
		this.settings = settings;
		this.socket = null;
		this.input = null;
		this.output = null;
	}

	@Override
	public void disconnect()
	{
		closeQuietly();
	}

	@Override
	public void close() throws ConnectionException
	{
		// Each step has its own try, so one failure does not skip the later steps. Only the last
		// failure is thrown, and an earlier one is printed only when closing the socket also
		// fails.
		Throwable thrown = null;
		if (socket != null)
		{
			try
			{
				socket.shutdownInput();
				socket.shutdownOutput();
			}
			catch (Throwable t)
			{
				thrown = t;
			}
			try
			{
				input.close();
				output.close();
			}
			catch (Throwable t)
			{
				thrown = t;
			}
			try
			{
				socket.close();
			}
			catch (Throwable t)
			{
				if (thrown != null) thrown.printStackTrace();
				thrown = t;
			}
			finally
			{
				// Cleared even when closing fails, so a later connect2 opens a new socket.
				socket = null;
				input = null;
				output = null;
			}
		}
		if (thrown != null) throw new ConnectionException(thrown);
	}

	@Override
	public DataSourceType getType()
	{
		return TYPE;
	}

	@Override
	public void connect2(int delay)
	{
		if (socket == null)
		{
			ConnectionException error = null;
			try
			{
				socket = new Socket();
				// delay is the connect timeout in milliseconds; 0 waits without limit.
				socket.connect(new InetSocketAddress(settings.getAddress(), settings.getPort()), delay);
				input = socket.getInputStream();
				output = socket.getOutputStream();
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
				// Closes a socket left behind by a failed connect before clearing the fields, so
				// the next connect2 starts fresh.
				if (socket != null)
				{
					try
					{
						socket.close();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
				}
				socket = null;
				input = null;
				output = null;
				// The override declares no checked exception, so the ConnectionException is
				// rethrown unchecked.
				throw sneakyThrow(error);
			}
		}
	}

	@Override
	public int read(byte[] dest) throws ConnectionException
	{
		try
		{
			// Returns -1 at end of stream. While not connected, input is null, and the resulting
			// NullPointerException comes back wrapped in a ConnectionException.
			return input.read(dest);
		}
		catch (IOException e)
		{
			throw ConnectionException.fromIOException(e);
		}
		catch (Exception e)
		{
			throw new ConnectionException(e);
		}

	}

	/**
	 * Throws a checked exception without declaring it.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
	{
		// T is inferred as an unchecked type at the call site, and the erased cast lets the
		// checked exception pass through unchanged; the RuntimeException return type only lets
		// callers write throw before the call.
		throw (T) thrown;
	}
}
