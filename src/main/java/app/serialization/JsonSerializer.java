/*
 * Implements SettingsStore over one JSONObject. Getters return the given default when a key is
 * missing or its value cannot be converted. Setters all write through one private helper that
 * turns JSONException into IllegalArgumentException. A string set is stored as a JSONArray and
 * read back in array order into a LinkedHashSet. The constructor stores the object it is given
 * without copying it, so getJson and the json field show every write.
 */
package app.serialization;

import core.SettingsStore;

import java.util.LinkedHashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings store in a JSON object; a set of strings is a JSON array.
 */
public class JsonSerializer implements SettingsStore
{
	public final JSONObject json;

	public JsonSerializer()
	{
		this(new JSONObject());
	}

	public JsonSerializer(JSONObject json)
	{
		this.json = json;
	}

	public static JsonSerializer parse(String text) throws JSONException
	{
		return new JsonSerializer(new JSONObject(text));
	}

	public JSONObject getJson()
	{
		return json;
	}

	@Override
	public String getString(String key, String defaultValue)
	{
		// A present value that is not a string comes back in its string form, e.g. the number 5
		// gives "5".
		return json.has(key) ? json.optString(key, defaultValue) : defaultValue;
	}

	@Override
	public int getInt(String key, int defaultValue)
	{
		return json.optInt(key, defaultValue);
	}

	@Override
	public boolean getBoolean(String key, boolean defaultValue)
	{
		return json.optBoolean(key, defaultValue);
	}

	@Override
	public Set<String> getStringSet(String key, Set<String> defaultValue)
	{
		JSONArray array = json.optJSONArray(key);
		if (array == null)
			return defaultValue;
		Set<String> values = new LinkedHashSet<String>();
		// Elements that are not strings are added in string form, and equal strings collapse into
		// one entry, e.g. ["a","a"] gives a set of size 1.
		for (int i = 0; i < array.length(); i++)
			values.add(array.optString(i));
		return values;
	}

	@Override
	public void putString(String key, String value)
	{
		put(key, value);
	}

	@Override
	public void putInt(String key, int value)
	{
		put(key, value);
	}

	@Override
	public void putBoolean(String key, boolean value)
	{
		put(key, value);
	}

	@Override
	public void putStringSet(String key, Set<String> value)
	{
		// The array takes the set's elements in iteration order.
		put(key, new JSONArray(value));
	}

	private void put(String key, Object value)
	{
		try
		{
			json.put(key, value);
		}
		catch (JSONException e)
		{
			// The key is the message, naming the entry whose write failed.
			throw new IllegalArgumentException(key, e);
		}
	}
}
