package app.datasource;

public class UdpServerSettings extends PortSettings
{
	public static final DataSourceType TYPE = UdpServerDataSource.TYPE;

	public UdpServerSettings()
	{
	}

	public UdpServerSettings(int port)
	{
		super(port);
	}

	@Override
	public DataSourceSettings copy()
	{
		// The port is the only state to copy.
		return new UdpServerSettings(getPort());
	}

	@Override
	public DataSourceType getType()
	{
		return TYPE;
	}

	@Override
	public boolean matches(DataSourceSettings other)
	{
		if (other instanceof UdpServerSettings)
		{
			// Only another UdpServerSettings matches, even against a different PortSettings type
			// with the same port.
			return super.matches(other);
		}
		else return false;
	}
}
