/*
 * Shared base for data sources. One lock object guards the listener, and the notify methods
 * forward events to it. The object serves as its own SourceInfo, deriving the server and finite
 * flags from getType.
 */
package app.datasource;

import device.error.ConnectionException;

public abstract class BaseDataSource implements DataSource, DataSource.SourceInfo
{
	public Object lock = new Object();
	public Listener listener = null;
	public ChannelList channels = new ChannelList();

	public BaseDataSource()
	{
	}

	public BaseDataSource(Listener listener)
	{
		this.listener = listener;
	}

	@Override
	public void setListener(Listener listener)
	{
		synchronized (lock)
		{
			this.listener = listener;
		}
	}

	@Override
	public void closeQuietly()
	{
		try
		{
			// Only a ConnectionException is swallowed; a runtime exception from close still
			// propagates.
			close();
		}
		catch (ConnectionException e)
		{
		}
	}

	@Override
	public boolean isServer()
	{
		return getType().isServer();
	}

	@Override
	public boolean isFinite()
	{
		return getType() == DataSourceType.HTTP_CLIENT;
	}

	public void notifyData(Object source)
	{
		// Callbacks run while the lock is held, so setListener waits until a running callback
		// returns before swapping the listener.
		synchronized (lock)
		{
			if (listener != null) listener.onInfo(source);
		}
	}

	public void notifyMessage(Object message)
	{
		synchronized (lock)
		{
			if (listener != null) listener.onMessage(message);
		}
	}

	public void notifyError(ConnectionException error)
	{
		synchronized (lock)
		{
			// The listener gets a new ConnectionException wrapping the one passed in, not the same
			// instance.
			if (listener != null) listener.onError(new ConnectionException(error));
		}
	}

	@Override
	public SourceInfo getInfo()
	{
		return this;
	}
}
