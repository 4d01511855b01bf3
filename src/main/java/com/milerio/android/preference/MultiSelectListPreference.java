package com.milerio.android.preference;

import android.content.SharedPreferences;

import app.compat.ParseUtil;

import java.util.Set;

/**
 * The stored form of a multiple selection: one string with the selected values separated by ";".
 */
public final class MultiSelectListPreference
{
	public static final String SEPARATOR = ";";

	private MultiSelectListPreference()
	{
	}

	/** @return the selected values, or null when nothing is stored under the key */
	public static Set<String> getValues(SharedPreferences preferences, String key)
	{
		String text = preferences.getString(key, null);
		return text == null ? null : ParseUtil.splitToSet(text, SEPARATOR, null);
	}

	public static String joinValues(Set<String> values)
	{
		return ParseUtil.join(values, SEPARATOR);
	}
}
