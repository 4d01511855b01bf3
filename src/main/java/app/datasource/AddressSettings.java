/*
 * Holds a server address and port for client data sources and stores them under SERVER_ADDRESS and
 * SERVER_PORT. The no-argument constructor takes its values from defaultAddress and defaultPort,
 * which subclasses override. Those overrides run before the subclass's own fields are initialized,
 * so they must not read them.
 */
package app.datasource;

import static app.compat2.Strings.equalsNullSafe;

import core.SettingsStore;
import device.error.FormatException;
import device.error.FormatException.FormatError;

public abstract class AddressSettings extends DataSourceSettings
{
	/**
	 * Server address
	 */
	public String address;

	/**
	 * Server port
	 */
	public int port;

	public AddressSettings()
	{
		setAddress(defaultAddress());
		setPort(defaultPort());
	}

	public AddressSettings(String address, int port)
	{
		setAddress(address);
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
				// A missing key falls back to this instance's defaults, so a subclass's overridden
				// defaults apply.
				address = settings.getString("SERVER_ADDRESS", defaultAddress());
				port = settings.getInt("SERVER_PORT", defaultPort());
				break;
			default:
				throw new FormatException(FormatError.UNKNOWN_DATASOURCE_VERSION);
		}
	}

	@Override
	public void writeFields(SettingsStore settings, int version)
	{
		// The version argument is ignored, and the version 1 layout is always written.
		settings.putString("SERVER_ADDRESS", address);
		settings.putInt("SERVER_PORT", port);
	}

	public String defaultAddress()
	{
		return "127.0.0.1";
	}

	public int defaultPort()
	{
		return 9999;
	}

	public String getAddress()
	{
		return address;
	}

	public int getPort()
	{
		return port;
	}

	public void setAddress(String address)
	{
		// Null becomes an empty string, so address is non-null after construction or any setter
		// call.
		this.address = (address == null) ? "" : address;
	}

	public void setPort(int port)
	{
		this.port = port;
	}

	@Override
	public boolean matches(DataSourceSettings other)
	{
		if (other instanceof AddressSettings)
		{
			AddressSettings o = (AddressSettings) other;
			// Any two AddressSettings subclasses pass here on address and port alone, so each
			// subclass adds its own type check.
			return equalsNullSafe(address, o.address) && port == o.port;
		}
		return false;
	}
}
