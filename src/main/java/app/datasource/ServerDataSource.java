/*
 * Base for server data sources; it takes a listener at construction and reports the adapter state
 * held by the application runtime's service.
 */
package app.datasource;

import com.milerio.stdio.adapter.AdapterState;
import core.AppRuntime;

public abstract class ServerDataSource extends BaseDataSource
{
	public ServerDataSource(Listener listener)
	{
		super(listener);
	}

	@Override
	public AdapterState getState2()
	{
		return AppRuntime.instance().service().service().getState();
	}
}
