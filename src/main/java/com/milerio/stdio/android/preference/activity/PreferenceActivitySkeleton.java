package com.milerio.stdio.android.preference.activity;

import app.resources.StringRes;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import app.compat2.Strings;

/**
 * Provides a basic structure for a preference activity
 */
public abstract class PreferenceActivitySkeleton extends PreferenceActivity {

    /**
     * Validates the value of a text based preference
     *
     * @param value The string value to test
     * @return bool value that indicates the validation result
     */
    public boolean validateText(Object value) {
        // Empty input shows the "empty value" toast and is refused. Subclasses use this for every
        // free-text field.
        if (Strings.isEmpty((String) value)) {
            Toast.makeText(this, getString(StringRes.emptyValueMessage),
                    Toast.LENGTH_SHORT).show();
            return false;
        }
        return true;
    }

    /**
     * Validates the value of a text based preference using a range of
     * numbers
     *
     * @param value The string value to test
     * @param min Lowest accepted number
     * @param max Highest accepted number
     * @return bool value that indicates the validation result
     */
    public boolean validateIntRange(Object value, int min, int max) {
        // An empty value fails here with only the empty-value toast, so the invalid-number toast
        // is never shown for it.
        boolean result = validateText(value);
        if (result) {
            String valueString = (String) value;
            try {
                // parseInt does not trim, so " 80" fails. Text beyond the int range also throws
                // and is treated as invalid, e.g. "99999999999".
                int nValue = Integer.parseInt(valueString);
                // Both bounds are inclusive. With min 1 and max 65535, "1" and "65535" pass and
                // "0" fails.
                result = (nValue >= min) && (nValue <= max);
            }
            catch (NumberFormatException e) {
                result = false;
            }
            if (!result) {
                Toast.makeText(this,
                        String.format(getString(StringRes.invalidNumberMessage), valueString),
                        Toast.LENGTH_SHORT).show();
            }
        }
        return result;
    }

    /**
     * Associates preference objects with the screen controls
     * so that they can get values while init and save new ones
     * by configuration changes or auto values initialization
     *
     * @param screenPrefs PreferenceScreen instance
     * @param prefKey String that contains the preference key
     * @param onPreferenceChangeListener If not null, sets the listener of the preference
     * @param onPreferenceClickListener If not null, sets the listener of the preference
     * @return The preference found, or null
     */
    public Preference bindPreference(PreferenceScreen screenPrefs, String prefKey,
            Preference.OnPreferenceChangeListener onPreferenceChangeListener,
            Preference.OnPreferenceClickListener onPreferenceClickListener) {
        // The result is null when the key is not on this screen. Callers must null-check before
        // use.
        Preference pref = screenPrefs.findPreference(prefKey);
        if (pref != null) {
            if (onPreferenceClickListener != null) {
                pref.setOnPreferenceClickListener(onPreferenceClickListener);
            }
            if (onPreferenceChangeListener != null) {
                pref.setOnPreferenceChangeListener(onPreferenceChangeListener);
            }
        }
        return pref;
    }

    /**
     * Calls the methods to init all the preferences
     *
     * @param savedInstanceState Bundle instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The order is required. Resources must be inflated before findPreference can bind
        // anything, and the fields must be bound before applySavedValues compares incoming
        // preferences against them.
        super.onCreate(savedInstanceState);

        addPreferences();
        bindPreferences(savedInstanceState, getPreferenceScreen());
        applySavedValues();
    }

    /**
     * Method to restore the values saved in the instance. Where useful,
     * it should call individually the onPreferencesChange() of each
     * preference, to ensure that everything is sync before starting the
     * instance.
     */
    public abstract void applySavedValues();

    /**
     * Defines the different preferences that can be initialized from
     * resources and added to the component
     */
    public abstract void addPreferences();

    /**
     * Associates preference objects with the screen controls
     * so that they can get values while init and save new ones
     * by configuration changes or auto values initialization
     *
     * @param savedInstanceState Bundle instance
     * @param screen PreferenceScreen instance
     */
    public abstract void bindPreferences(Bundle savedInstanceState, PreferenceScreen screen);

}
