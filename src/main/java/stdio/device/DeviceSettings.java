/*
 * Holds one device's data source settings along with its connection, reconnection and
 * packet-assembly options, and moves them to and from a SettingsStore. read() checks the stored
 * format version and builds the source from the stored type. It then fills every field with the
 * stored value, falling back to the current default, and finally lets the source load its own
 * keys. write() stores the same keys and then has the source save its own. The copy constructor
 * gives the new device its own source through copy().
 */
package stdio.device;

import app.compat2.Strings;
import app.datasource.DataSourceFactory;
import app.datasource.DataSourceSettings;
import app.datasource.DataSourceType;
import core.SettingsStore;
import device.error.FormatException;
import device.error.FormatException.FormatError;
import util.QueueMode;

/**
 * One configured device: its data source and how the engine connects to it and cuts the data it
 * reads into packets. The store keys are those of the device preference screens, without their
 * "STDIO." prefix.
 */
public class DeviceSettings
{
	/**
	 * The format version written under DEVICE_VERSION; read() refuses any other value.
	 */
	public static final int VERSION = 1;
	/**
	 * Returned by getQueueSize() for every device; no setter or store key changes it.
	 */
	public static final int QUEUE_SIZE = 100;

	public String name;
	public DataSourceSettings source;

	/**
	 * These defaults apply to a new device. read() also uses them as fallbacks, since it passes
	 * each field's current value as the default for its key.
	 */
	public int connectAttempts = 10;
	public int connectTimeout = 5000;
	public int connectInterval = 1000;
	public boolean autoReconnect = true;
	public int reconnectAttempts = 10;
	public int reconnectInterval = 1000;

	/**
	 * The packet size, data timeout and delimiter each have their own on/off flag, and each is
	 * stored separately from assemblyEnabled.
	 */
	public boolean assemblyEnabled = false;
	public boolean packetSizeEnabled = false;
	public int packetSize = 100;
	public boolean timeoutEnabled = true;
	public int timeout = 700;
	public boolean delimiterEnabled = true;
	/**
	 * The Java literal escapes the backslash, so the default is two characters, a backslash and an
	 * n. It is not a newline character.
	 */
	public String delimiter = "\\n";
	public boolean keepDelimiter = false;

	public DeviceSettings(DataSourceType type)
	{
		// The name starts as the type's toString(); read() may then replace it with the stored
		// DEVICE_NAME.
		this.source = DataSourceFactory.createSettings(type);
		this.name = type.toString();
	}

	public DeviceSettings(DeviceSettings other)
	{
		this.name = other.name;
		// Only the source goes through its own copy(). Every other field is a primitive or a
		// String and is assigned directly.
		this.source = other.source.copy();
		this.connectAttempts = other.connectAttempts;
		this.connectTimeout = other.connectTimeout;
		this.connectInterval = other.connectInterval;
		this.autoReconnect = other.autoReconnect;
		this.reconnectAttempts = other.reconnectAttempts;
		this.reconnectInterval = other.reconnectInterval;
		this.assemblyEnabled = other.assemblyEnabled;
		this.packetSizeEnabled = other.packetSizeEnabled;
		this.packetSize = other.packetSize;
		this.timeoutEnabled = other.timeoutEnabled;
		this.timeout = other.timeout;
		this.delimiterEnabled = other.delimiterEnabled;
		this.delimiter = other.delimiter;
		this.keepDelimiter = other.keepDelimiter;
	}

	public static DeviceSettings read(SettingsStore store) throws FormatException
	{
		// A missing DEVICE_VERSION falls back to VERSION and passes, so a store without that key
		// is read as version 1.
		if (store.getInt("DEVICE_VERSION", VERSION) != VERSION)
			throw new FormatException(FormatError.UNKNOWN_DEVICE_VERSION);
		DataSourceType type;
		try
		{
			// A missing DATASOURCE_TYPE gives the empty string, which valueOf() rejects with
			// IllegalArgumentException. A missing type and an unknown one therefore both end in
			// UNKNOWN_DATASOURCE_TYPE.
			type = DataSourceType.valueOf(store.getString("DATASOURCE_TYPE", ""));
		}
		catch (IllegalArgumentException e)
		{
			throw new FormatException(FormatError.UNKNOWN_DATASOURCE_TYPE);
		}
		// Building the device first gives every field its default, and each read below passes that
		// default as its fallback, so absent keys keep it.
		DeviceSettings device = new DeviceSettings(type);
		device.name = store.getString("DEVICE_NAME", device.name);
		device.connectAttempts = store.getInt("CONNECT_ATTEMPTS", device.connectAttempts);
		device.connectTimeout = store.getInt("CONNECT_TIMEOUT", device.connectTimeout);
		// Field and key names differ here: connectInterval is stored as CONNECT_DELAY,
		// reconnectInterval as RECONNECT_DELAY, and keepDelimiter below as DATA_INCLUDE_DELIMITER.
		device.connectInterval = store.getInt("CONNECT_DELAY", device.connectInterval);
		device.autoReconnect = store.getBoolean("RECONNECT_ENABLED", device.autoReconnect);
		device.reconnectAttempts = store.getInt("RECONNECT_ATTEMPTS", device.reconnectAttempts);
		device.reconnectInterval = store.getInt("RECONNECT_DELAY", device.reconnectInterval);
		device.assemblyEnabled = store.getBoolean("DATA_ASSEMBLY_ENABLED", device.assemblyEnabled);
		device.packetSizeEnabled = store.getBoolean("DATA_SIZE_ENABLED", device.packetSizeEnabled);
		device.packetSize = store.getInt("DATA_SIZE", device.packetSize);
		device.timeoutEnabled = store.getBoolean("DATA_TIMEOUT_ENABLED", device.timeoutEnabled);
		device.timeout = store.getInt("DATA_TIMEOUT", device.timeout);
		device.delimiterEnabled = store.getBoolean("DATA_DELIMITER_ENABLED", device.delimiterEnabled);
		device.delimiter = store.getString("DATA_DELIMITER", device.delimiter);
		device.keepDelimiter = store.getBoolean("DATA_INCLUDE_DELIMITER", device.keepDelimiter);
		// The source loads its own keys last, from the same store.
		device.source.load(store);
		return device;
	}

	public void write(SettingsStore store)
	{
		// write() puts every key that read() reads, under the same names, so renaming a key means
		// changing both methods.
		store.putInt("DEVICE_VERSION", VERSION);
		// The type is stored as its toString() and read back with valueOf(), which accepts only
		// the constant's name.
		store.putString("DATASOURCE_TYPE", getSourceType().toString());
		store.putString("DEVICE_NAME", name);
		store.putInt("CONNECT_ATTEMPTS", connectAttempts);
		store.putInt("CONNECT_TIMEOUT", connectTimeout);
		store.putInt("CONNECT_DELAY", connectInterval);
		store.putBoolean("RECONNECT_ENABLED", autoReconnect);
		store.putInt("RECONNECT_ATTEMPTS", reconnectAttempts);
		store.putInt("RECONNECT_DELAY", reconnectInterval);
		store.putBoolean("DATA_ASSEMBLY_ENABLED", assemblyEnabled);
		store.putBoolean("DATA_SIZE_ENABLED", packetSizeEnabled);
		store.putInt("DATA_SIZE", packetSize);
		store.putBoolean("DATA_TIMEOUT_ENABLED", timeoutEnabled);
		store.putInt("DATA_TIMEOUT", timeout);
		store.putBoolean("DATA_DELIMITER_ENABLED", delimiterEnabled);
		store.putString("DATA_DELIMITER", delimiter);
		store.putBoolean("DATA_INCLUDE_DELIMITER", keepDelimiter);
		source.save(store);
	}

	/**
	 * getSettings() and getDataSourceSettings() both return the same live source object, so
	 * changes made through either one reach this device.
	 */
	public DataSourceSettings getSettings()
	{
		return source;
	}

	public DataSourceSettings getDataSourceSettings()
	{
		return source;
	}

	public DataSourceType getSourceType()
	{
		return source.getType();
	}

	public String getName()
	{
		return name;
	}

	public void setDeviceName(String name)
	{
		this.name = name;
	}

	/**
	 * Validity depends only on the source; the connection and packet fields are not checked.
	 */
	public boolean isValid()
	{
		return source.isValid();
	}

	/** @return true when the other device has the same data source settings and name */
	public boolean matches(DeviceSettings other)
	{
		// Two null names count as equal through equalsNullSafe. The connection and packet options
		// are not compared, so devices that differ only in those still match.
		return other != null && Strings.equalsNullSafe(name, other.name) && source.matches(other.source);
	}

	public QueueMode getQueueMode()
	{
		// Every device reports GROW, whatever its settings.
		return QueueMode.GROW;
	}

	public int getQueueSize()
	{
		return QUEUE_SIZE;
	}

	public int getConnectTimeout()
	{
		return connectTimeout;
	}

	public int getConnectAttempts()
	{
		return connectAttempts;
	}

	public int getConnectInterval()
	{
		return connectInterval;
	}

	public int getReconnectAttempts()
	{
		return reconnectAttempts;
	}

	public int getReconnectInterval()
	{
		return reconnectInterval;
	}

	public boolean isAutoReconnect()
	{
		return autoReconnect;
	}

	public boolean isAssemblyEnabled()
	{
		return assemblyEnabled;
	}

	public boolean isTimeoutEnabled()
	{
		return timeoutEnabled;
	}

	public int getTimeout()
	{
		return timeout;
	}

	public boolean isPacketSizeEnabled()
	{
		return packetSizeEnabled;
	}

	public int getPacketSize()
	{
		return packetSize;
	}

	public boolean isDelimiterEnabled()
	{
		return delimiterEnabled;
	}

	public String getDelimiter()
	{
		return delimiter;
	}

	public boolean isKeepDelimiter()
	{
		return keepDelimiter;
	}

	/**
	 * Setter names differ from the fields: setConnectionPause sets connectInterval, which is
	 * stored as CONNECT_DELAY.
	 */
	public void setConnectionPause(int pause)
	{
		connectInterval = pause;
	}

	public void setReconnectPause(int pause)
	{
		reconnectInterval = pause;
	}

	public void setConnectionAttempts(int attempts)
	{
		connectAttempts = attempts;
	}

	public void setReconnectAttempts(int attempts)
	{
		reconnectAttempts = attempts;
	}

	/**
	 * setFormattedMode switches assemblyEnabled, which is stored as DATA_ASSEMBLY_ENABLED.
	 */
	public void setFormattedMode(boolean formatted)
	{
		assemblyEnabled = formatted;
	}

	/**
	 * None of the setters checks its range; zero or negative values are stored and written as
	 * given.
	 */
	public void setDataTimeout(int timeout)
	{
		this.timeout = timeout;
	}

	public void setDataPacketSize(int size)
	{
		packetSize = size;
	}

	/**
	 * The separator replaces delimiter as given, with no escaping or unescaping here.
	 */
	public void setDataSeparator(String separator)
	{
		delimiter = separator;
	}

	public void setIncludeSeparator(boolean include)
	{
		keepDelimiter = include;
	}
}
