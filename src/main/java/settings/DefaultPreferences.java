/*
 * Lists which inventory settings a preferences filter covers and the value type of each.
 * defaults() builds the filter with its name, version key and version, then registers every key in
 * turn.
 */
package settings;

import app.prefs.InvalidValueException;

import com.milerio.android.preference.BasePreferencesFilter;

/**
 * The inventory's own settings, as they are exported and imported.
 */
public class DefaultPreferences extends BasePreferencesFilter
{
	public DefaultPreferences()
	{
		// The filter's name, the key its version is kept under, and that version, 1.
		super("INVENTORY", "INVENTORY_VERSION", 1);
	}

	public static DefaultPreferences defaults() throws InvalidValueException
	{
		DefaultPreferences prefs = new DefaultPreferences();
		// Any addField call may throw InvalidValueException, which defaults() passes on to its
		// caller rather than handling.
		prefs.addField("CREATOR", DataType.DT_STRING);
		prefs.addField("UNIQUE_KEY", DataType.DT_BOOLEAN);
		prefs.addField("DETAIL_VIEW_MODE", DataType.DT_BOOLEAN);
		prefs.addField("EDIT_MODE_AUTO_SHOW", DataType.DT_BOOLEAN);
		prefs.addField("EDIT_MODE_AUTO_CLOSE", DataType.DT_BOOLEAN);
		prefs.addField("EDIT_MODE_AUTO_NEW", DataType.DT_BOOLEAN);
		// AUDIO_FEEDBACK is the only string-set entry; CREATOR is a string and every other entry
		// is a boolean.
		prefs.addField("AUDIO_FEEDBACK", DataType.DT_STRINGSET);
		prefs.addField("BLUETOOTH_DEVICE_ENABLED", DataType.DT_BOOLEAN);
		return prefs;
	}
}
