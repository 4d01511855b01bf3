package core;

import java.util.Set;

/**
 * Key-value store that settings objects read their fields from and write them to.
 */
public interface SettingsStore
{
	String getString(String key, String defaultValue);

	int getInt(String key, int defaultValue);

	boolean getBoolean(String key, boolean defaultValue);

	Set<String> getStringSet(String key, Set<String> defaultValue);

	void putString(String key, String value);

	void putInt(String key, int value);

	void putBoolean(String key, boolean value);

	void putStringSet(String key, Set<String> value);
}
