/*
 * Contract for a named set of preference keys that is bound to a DefaultedPreferenceStore and
 * copies values between it and a PropertyGroup.
 */
package app.prefs;

import android.content.Context;

import app.compat.PropertyGroup;

import java.util.Set;

public interface PreferenceSource
{
    String getName();

    Set<String> getKeys();

    void initialize(Context context);
    void attachStore(DefaultedPreferenceStore preferenceStore);

    void readFrom(PropertyGroup group, DefaultedPreferenceStore preferenceStore)
            throws InvalidValueException;

    void writeTo(DefaultedPreferenceStore preferenceStore, PropertyGroup group);
}
