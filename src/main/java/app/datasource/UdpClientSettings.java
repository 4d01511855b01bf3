/*
 * Holds the address and port of a UDP client source; copy rebuilds an equal instance from them,
 * and matching defers to the address and port comparison of the base settings.
 */
package app.datasource;

public class UdpClientSettings extends AddressSettings
{
	/**
	 * Same value as the source's type, so settings and source report one type.
	 */
	public static final DataSourceType TYPE = UdpClientDataSource.TYPE;

	public UdpClientSettings()
	{
		super();
	}

	public UdpClientSettings(String address, int port)
	{
		super(address, port);
	}

	@Override
	public DataSourceSettings copy()
	{
		return new UdpClientSettings(getAddress(), getPort());
	}

	@Override
	public DataSourceType getType()
	{
		return TYPE;
	}

	@Override
	public boolean matches(DataSourceSettings other)
	{
		// Only another UdpClientSettings matches, even against the same address and port.
		if (other instanceof UdpClientSettings)
		{
			return super.matches(other);
		}
		else return false;
	}
}
