package app.datasource;

import com.milerio.stdio.adapter.AdapterState;
import core.AppRuntime;
import util.BufferQueue;
import util.QueueMode;
import device.error.ConnectionException;
import device.error.NotConnectedException;
import net.Cancellable;
import net.SocketConfig;

public class HttpClientDataSource extends BaseDataSource
{
	public static final DataSourceType TYPE = DataSourceType.HTTP_CLIENT;

	public BufferQueue<byte[]> queue = new BufferQueue<>(QueueMode.GROW, 0);
	public SocketConfig request = null;
	public Cancellable call = null;

	public HttpClientDataSource(HttpSettings settings)
	{
	}

	@Override
	public void disconnect()
	{
		closeQuietly();
	}

	@Override
	public void close()
	{
		// Cancels any pending call and clears all state, so a later read reports not connected.
		if (call != null) call.cancel();
		queue.clear();
		request = null;
		call = null;
	}

	@Override
	public DataSourceType getType()
	{
		return TYPE;
	}

	@Override
	public AdapterState getState2()
	{
		return AppRuntime.instance().service().service().getState();
	}

	/**
	 * Builds an empty request and drops queued responses; delay is not used.
	 */
	@Override
	public void connect2(int delay)
	{
		request = new SocketConfig.SocketConfigBuilder().build();
		call = null;
		queue.clear();
	}

	@Override
	public int read(byte[] dest) throws ConnectionException
	{
		// Reads before connect2 or after close fail here.
		if (request == null) throw new NotConnectedException();
		int size = 0;
		// With nothing queued, the method returns 0 without waiting.
		if (queue.size() > 0)
		{
			try
			{
				byte[] response = queue.take();
				size = response.length;
				// Each response is copied whole, never split. A response longer than dest is
				// reported as a ConnectionException.
				if (size > dest.length) throw new IndexOutOfBoundsException("Read buffer too small.");
				System.arraycopy(response, 0, dest, 0, size);
			}
			catch (InterruptedException e)
			{
				throw new ConnectionException(e);
			}
			catch (IndexOutOfBoundsException e)
			{
				throw new ConnectionException(e);
			}
		}
		return size;
	}
}
