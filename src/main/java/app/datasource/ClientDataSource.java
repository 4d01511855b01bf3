/*
 * Base for client data sources that reports the adapter state held by the application runtime's
 * service rather than any per-connection state.
 */
package app.datasource;

import com.milerio.stdio.adapter.AdapterState;
import core.AppRuntime;

public abstract class ClientDataSource extends BaseDataSource
{
	public ClientDataSource()
	{
	}

	public ClientDataSource(Listener listener)
	{
		super(listener);
	}

	@Override
	public AdapterState getState2()
	{
		return AppRuntime.instance().service().service().getState();
	}
}
