package com.milerio.android.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.AttributeSet;

import app.compat.ParseUtil;

import java.util.Set;

/**
 * A multiple selection kept in its stored form: one string with the selected values separated by
 * ";", which the settings export and import carry as it is.
 */
public class MultiSelectListPreference extends android.preference.MultiSelectListPreference
{
	public static final String SEPARATOR = ";";

	public MultiSelectListPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	@Override
	public boolean persistStringSet(Set<String> values)
	{
		return persistString(joinValues(values));
	}

	@Override
	public Set<String> getPersistedStringSet(Set<String> defaultValues)
	{
		Set<String> values = getValues(getSharedPreferences(), getKey());
		return values != null ? values : defaultValues;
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
