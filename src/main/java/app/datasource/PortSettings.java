/*
 * Holds only a port for server sources, stored under SERVER_PORT in version 1. A missing key falls
 * back to defaultPort, and any other version is rejected with a FormatException.
 */
package app.datasource;

import core.SettingsStore;
import device.error.FormatException;
import device.error.FormatException.FormatError;

public abstract class PortSettings extends DataSourceSettings
{
	/**
	 * Server port
	 */
	public int port;

	public PortSettings()
	{
		setPort(defaultPort());
	}

	public PortSettings(int port)
	{
		setPort(port);
	}

	@Override
	public int getVersion()
	{
		return 1;
	}

	@Override
	public void readFields(SettingsStore settings, int version) throws FormatException
	{
		switch (version)
		{
			case 1:
				port = settings.getInt("SERVER_PORT", defaultPort());
				break;
			default:
				throw new FormatException(FormatError.UNKNOWN_DATASOURCE_VERSION);
		}
	}

	@Override
	public void writeFields(SettingsStore settings, int version)
	{
		// The version argument is ignored.
		settings.putInt("SERVER_PORT", port);
	}

	public int defaultPort()
	{
		return 9999;
	}

	public int getPort()
	{
		return port;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	@Override
	public boolean matches(DataSourceSettings other)
	{
		if (other instanceof PortSettings)
		{
			PortSettings o = (PortSettings) other;
			// Only the port is compared; subclasses add the type check that keeps, for example, a
			// TCP server's settings from matching another PortSettings subclass with the same
			// port.
			return port == o.port;
		}
		return false;
	}
}
