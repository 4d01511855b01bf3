/*
 * Implements SettingsStore over SharedPreferences, putting the prefix before every key so that
 * each store's entries stay apart. Strings and ints share string entries: putInt stores the
 * decimal text and getInt parses it back. Booleans and string sets use the typed entries. Each
 * write commits synchronously before returning.
 */
package app.serialization;

import android.content.SharedPreferences;

import java.util.Set;

import core.SettingsStore;

/**
 * Settings store over the fields that the preference screens write under one key prefix. Edit
 * text preferences keep numbers as strings, so numbers are read from and written as strings.
 */
public class PrefixedPreferences implements SettingsStore
{
	private final SharedPreferences preferences;
	private final String prefix;

	public PrefixedPreferences(SharedPreferences preferences, String prefix)
	{
		this.preferences = preferences;
		this.prefix = prefix;
	}

	@Override
	public String getString(String key, String defaultValue)
	{
		// Reading through getAll accepts an entry of any type, e.g. a stored boolean true reads as
		// "true", where getString would throw ClassCastException.
		Object value = preferences.getAll().get(prefix + key);
		return value == null ? defaultValue : value.toString();
	}

	@Override
	public int getInt(String key, int defaultValue)
	{
		String value = getString(key, null);
		// A missing or blank value gives the default, and surrounding spaces are trimmed, e.g. "
		// 42 " gives 42. Text that is not an integer, such as "4.2", makes parseInt throw
		// NumberFormatException.
		return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue)
	{
		String value = getString(key, null);
		// Only "true", in any letter case, reads as true; any other present value reads as false.
		return value == null ? defaultValue : Boolean.parseBoolean(value);
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defaultValue)
	{
		return preferences.getStringSet(prefix + key, defaultValue);
	}

	@Override
	public void putString(String key, String value)
	{
		preferences.edit().putString(prefix + key, value).commit();
	}

	@Override
	public void putInt(String key, int value)
	{
		putString(key, String.valueOf(value));
	}

	@Override
	public void putBoolean(String key, boolean value)
	{
		preferences.edit().putBoolean(prefix + key, value).commit();
	}

	@Override
	public void putStringSet(String key, Set<String> value)
	{
		preferences.edit().putStringSet(prefix + key, value).commit();
	}
}
