package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import com.milerio.android.preference.MultiSelectListPreference;

import java.util.Set;

/**
 * Typed accessors for the shared preferences.
 */
public class TypedPreferenceStore extends PreferenceStore
{
    public TypedPreferenceStore(Context context, boolean autoCommit)
    {
        super(context, autoCommit);
    }

    public TypedPreferenceStore(Context context, SharedPreferences preferences, boolean autoCommit)
    {
        super(context, preferences, autoCommit);
    }

    /**
     * Clear the preferences.
     * @return the result of {@link #commitIfEnabled()}.
     */
    public boolean clearAll()
    {
        // Editor.clear runs before any other edit in the same commit, whatever the call order, so
        // puts already queued in this editor survive the clear.
        getEditor().clear();
        return commitIfEnabled();
    }

    /**
     * Removes a preference.
     *
     * @param key
     *            the key of the preference to remove.
     * @return the result of {@link #commitIfEnabled()}.
     */
    public boolean remove2(String key)
    {
        getEditor().remove(key);
        return commitIfEnabled();
    }

    public String getString2(String key, String defValue)
    {
        return getPreferences().getString(key, defValue);
    }

    /**
     * Each put here returns true without writing when auto-commit is off; the edit then waits in
     * the shared editor.
     */
    public boolean putBoolean3(String key, boolean value)
    {
        getEditor().putBoolean(key, value);
        return commitIfEnabled();
    }

    public boolean getBoolean2(String key, boolean defValue)
    {
        return getPreferences().getBoolean(key, defValue);
    }

    public boolean putLong2(String key, long value)
    {
        getEditor().putLong(key, value);
        return commitIfEnabled();
    }

    public long getLong2(String key, long defValue)
    {
        return getPreferences().getLong(key, defValue);
    }

    public boolean putObject(String key, Object value)
    {
        // A null value is written as a null string, which SharedPreferences treats as removing the
        // key.
        getEditor().putString(key, value == null ? null : value.toString());
        return commitIfEnabled();
    }

    /**
     * @param key
     *            the key of the {@link MultiSelectListPreference}.
     * @param defValues
     *            the default values if the key is not set.
     * @return the selected values, or defValues if not set.
     */
    public Set<String> getMultiSelectSet(String key, Set<String> defValues)
    {
        // Reads the single-string form written by putMultiSelect; defValues is returned only when
        // that read yields null.
        Set<String> values = MultiSelectListPreference.getValues(getPreferences(), key);

        return values != null ? values : defValues;
    }

    public Set<String> getStringSet2(String key, Set<String> defValues)
    {
        return getPreferences().getStringSet(key, defValues);
    }


}
