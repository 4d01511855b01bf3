/*
 * Base for all source settings. save writes the version under DATASOURCE_SETTINGS_VERSION and then
 * the fields. load reads that stored version, or the current one when it is absent, and passes it
 * to readFields, which rejects versions it does not know.
 */
package app.datasource;

import core.SettingsStore;
import device.error.FormatException;

public abstract class DataSourceSettings
{
	public abstract DataSourceType getType();
	public abstract DataSourceSettings copy();
	public abstract void readFields(SettingsStore settings, int version) throws FormatException;
	public abstract void writeFields(SettingsStore settings, int version);
	public abstract int getVersion();
	public abstract boolean matches(DataSourceSettings other);

	/**
	 * Subclasses may override this; by default every settings object counts as valid.
	 */
	public boolean isValid()
	{
		return true;
	}

	public final void save(final SettingsStore settings)
	{
		settings.putInt("DATASOURCE_SETTINGS_VERSION", getVersion());
		writeFields(settings, getVersion());
	}

	public final void load(final SettingsStore settings) throws FormatException
	{
		readFields(settings, settings.getInt("DATASOURCE_SETTINGS_VERSION", getVersion()));
	}
}
