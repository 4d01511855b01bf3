/*
 * Settings for the TCP server source: only the port from PortSettings, copied by value, matching
 * only other TcpServerSettings with the same port.
 */
package app.datasource;

public class TcpServerSettings extends PortSettings
{
	public static final DataSourceType TYPE = TcpServerDataSource.TYPE;

	public TcpServerSettings()
	{
	}

	public TcpServerSettings(int port)
	{
		super(port);
	}

	@Override
	public DataSourceSettings copy()
	{
		return new TcpServerSettings(getPort());
	}

	@Override
	public DataSourceType getType()
	{
		return TYPE;
	}

	@Override
	public boolean matches(DataSourceSettings other)
	{
		if (other instanceof TcpServerSettings)
		{
			return super.matches(other);
		}
		else return false;
	}
}
