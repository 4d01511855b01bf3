package app.prefs;

import android.annotation.SuppressLint;
import android.content.SharedPreferences;

import app.compat.ParseUtil;

import com.milerio.android.preference.MultiSelectListPreference;

import java.util.HashSet;
import java.util.Set;

/**
 * Reads and writes preference values as strings in {@link SharedPreferences}.
 */
public class SharedPreferencesStore extends BasePreferences
{
    public SharedPreferences         preferences;

    /**
     * Created lazily by getEditor and shared by every put until commit; queued writes are not
     * visible through preferences before that.
     */
    public SharedPreferences.Editor  editor;

    public SharedPreferencesStore(SharedPreferences preferences)
    {
        super();
        setPreferences(preferences);
    }

    /**
     * Replacing the preferences drops any pending editor without committing its edits.
     */
    public SharedPreferencesStore setPreferences(SharedPreferences preferences)
    {
        this.preferences = preferences;
        this.editor = null;
        return this;
    }


    /**
     * Does nothing when no put happened since the last commit; afterwards the next put starts a
     * fresh editor.
     */
    public void commit()
    {
        if (editor != null)
        {
            editor.commit();
            editor = null;
        }
    }

    @Override
    public String[] getKeys()
    {
        // Lists every stored key, whatever the type of its value.
        return toStringArray(preferences.getAll().keySet());
    }


    @Override
    public String getValue(String key)
    {
        Object value = preferences.getAll().get(key);
        if (value instanceof Boolean)
        {
            return getBooleanString(key);
        }
        if (value instanceof Set)
        {
            return getStringSet(key);
        }
        return getStoredString(key);
    }


    ///////////////////////////////////////////////

    /**
     * Returns a string representation of a boolean value.
     *
     * @param key
     *            the key identifying the boolean preference.
     * @return {@code null} if the preference is unset. Otherwise, the method returns "true" if the
     *            correspond preference is {@code true} and "false" if it is {@code false}.
     */
    public String getBooleanString(String key)
    {
        // The contains check keeps an unset key, reported as null, apart from a stored false.
        if (!preferences.contains(key))
        {
            return null;
        }
        return String.valueOf(preferences.getBoolean(key, false));
    }

    /**
     * Returns a string value.
     *
     * @param key
     *            the key identifying the preference.
     * @return {@code null} if the preference is unset. Otherwise, it returns the string value.
     */
    public String getStringOrNull(String key)
    {
        return preferences.getString(key, null);
    }

    /**
     * Returns a string value.
     *
     * @param key
     *            the key of the preference.
     * @return the raw string value of the preference, or null if not set.
     */
    public String getCustomString(String key)
    {
        return preferences.getString(key, null);
    }

    /**
     * Returns a string value.
     *
     * @param key
     *            the key of the preference.
     * @return the raw string value of the preference, or null if not set.
     */
    public String getPlainString(String key)
    {
        return preferences.getString(key, null);
    }

    /**
     * Returns a string value.
     *
     * @param key
     *            the key of the preference.
     * @return the raw string value of the preference, or null if not set.
     */
    public String getRawString(String key)
    {
        return preferences.getString(key, null);
    }

    /**
     * Returns the value of a multiple selection as a ";" separated list.
     *
     * @param key
     *            the key identifying the preference.
     * @return an empty string if the preference is {@code null}.
     *            <i>otherwise</i>, the current values separated by ";".
     */
    public String getMultiSelect(String key)
    {
        // A missing selection yields "" rather than null.
        Set<String> values = MultiSelectListPreference.getValues(preferences, key);

        return values == null ? "" : ParseUtil.join(values, ";");
    }

    /**
     * @param key
     *            the key identifying the preference.
     * @return the values of the string set, separated with ";".
     */
    @SuppressLint("NewApi")
    public String getStringSet(String key)
    {
        // A missing key is read as an empty set before joining.
        return ParseUtil.join(preferences.getStringSet(key, new HashSet<String>()), ";");
    }

    /**
     * Read a preference value and return as is.
     *
     * @param key
     *            the key identifying the preference.
     * @return the value of the stored preference.
     */
    public String getStoredString(String key)
    {
        return preferences.getString(key, null);
    }


    ///////////////////////////////////////////////

    public SharedPreferences.Editor getEditor()
    {
        // Reusing one editor lets several puts be written together by a single commit.
        if (editor == null)
        {
            editor = preferences.edit();
        }
        return editor;
    }

    /**
     * Sets a boolean value to a preference.
     *
     * @param key
     *            the key of the preference to change.
     * @param value
     *            the new boolean value.
     * @return the new boolean value.
     * @throws InvalidValueException
     *             if the value has an invalid format.
     */
    public boolean putBoolean2(String key, String value) throws InvalidValueException
    {
        // Any text other than "true" in any letter case is stored as false; the parsed value is
        // returned so callers need not parse again.
        boolean boolValue = parseBoolean(key, value);
        getEditor().putBoolean(key, boolValue);
        return boolValue;
    }

    public void putText(String key, String value)
    {
        getEditor().putString(key, value);
    }

    /**
     * Sets a whole number, kept as text like the other values.
     *
     * @throws InvalidValueException
     *             if the value is not a whole number.
     */
    public void putValue(String key, String value) throws InvalidValueException
    {
        if (value != null && ParseUtil.parseInt(value, null) == null)
            throw new InvalidValueException(key, value, null);
        getEditor().putString(key, value);
    }


    ///////////////////////////////////////////////

    public void putPlainString(String key, String value)
    {
        getEditor().putString(key, value);
    }

    public void putRawString(String key, String value)
    {
        getEditor().putString(key, value);
    }


    /**
     * Selects values for a MultiSelectionList preference.
     *
     * @param key
     *            the key identifying the preference.
     * @param values
     *            a string with every element separated by ";".
     */
    public void putMultiSelect(String key, String values)
    {
        // Stored as one string via MultiSelectListPreference.joinValues, not as a string set; read
        // it back with getMultiSelect, not getStringSet.
        Set<String> stringSet = ParseUtil.splitToSet(values, ";", null);
        String selectionText = MultiSelectListPreference.joinValues(stringSet);

        getEditor().putString(key, selectionText);
    }

    /**
     * Stores a ";" separated list as a string set.
     *
     * @param key
     *            the key identifying the preference.
     * @param values
     *            a string with every element separated by ";".
     */
    @SuppressLint("NewApi")
    public void putStringSet2(String key, String values)
    {
        // Stored as a native string set, so it pairs with getStringSet rather than getMultiSelect.
        Set<String> stringSet = ParseUtil.splitToSet(values, ";", null);
        getEditor().putStringSet(key, stringSet);
    }

    /**
     * Write a string to given preference.
     *
     * @param key
     *            the key identifying the preference.
     * @param valueToStore
     *            the value to store.
     */
    public void putStoredString(String key, String valueToStore)
    {
        getEditor().putString(key, valueToStore);
    }
}
