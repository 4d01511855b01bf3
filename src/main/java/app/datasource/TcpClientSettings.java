/*
 * Settings for the TCP client source: the address and port from AddressSettings, copied through
 * the two-value constructor, matching only other TcpClientSettings with the same address and port.
 */
package app.datasource;

public class TcpClientSettings extends AddressSettings
{
	public static final DataSourceType TYPE = TcpClientDataSource.TYPE;

	public TcpClientSettings()
	{
		super();
	}

	public TcpClientSettings(String address, int port)
	{
		super(address, port);
	}

	@Override
	public DataSourceSettings copy()
	{
		return new TcpClientSettings(getAddress(), getPort());
	}

	@Override
	public DataSourceType getType()
	{
		return TYPE;
	}

	@Override
	public boolean matches(DataSourceSettings other)
	{
		if (other instanceof TcpClientSettings)
		{
			return super.matches(other);
		}
		else return false;
	}
}
