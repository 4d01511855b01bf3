package com.milerio.stdio.android.preference.activity;

import app.resources.PreferenceXmlRes;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * This is the base class of the preferences panels
 * of the modules that connect with Internet as client
 */
public class INetClientPreferences extends DevicePreferences {

    public EditTextPreference serverAddressPref;
    public EditTextPreference serverPortPref;

    /**
     * Adds all the specific preferences for this type of modules,
     * common for all interface lines
     */
    @Override
    public void addPreferences() {
        addPreferencesFromResource(PreferenceXmlRes.inetClientPrefs);
    }

    /**
     * Initializes the internal fields, associating them with the
     * controls that make possible to modify them
     *
     * @param savedInstanceState Bundle instance
     * @param screen PreferenceScreen instance
     */
    @Override
    public void bindPreferences(Bundle savedInstanceState, PreferenceScreen screen) {
        // Bind common preferences, before these ones
        super.bindPreferences(savedInstanceState, screen);

        // Server address
        serverAddressPref = (EditTextPreference) bindPreference(screen,
                "STDIO.SERVER_ADDRESS",    this, null);

        // Server port
        serverPortPref = (EditTextPreference) bindPreference(screen,
                "STDIO.SERVER_PORT",      this, null);
    }

    /**
     * Restores the saved values of the configuration
     * parameters
     */
    @Override
    public void applySavedValues() {
        // Apply common preferences first...
        super.applySavedValues();

        // The common preferences are applied first by the super call. Only the address and port
        // are replayed here.
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // bindPreference returns null when the key is missing from the inflated screen, so each
        // replay is guarded.
        if (serverAddressPref != null) {
            this.onPreferenceChange(serverAddressPref,
                    prefs.getString("STDIO.SERVER_ADDRESS", null));
        }

        if (serverPortPref != null) {
            this.onPreferenceChange(serverPortPref,
                    prefs.getString("STDIO.SERVER_PORT", null));
        }
    }

    /**
     * Handles the change of any of the configuration fields
     *
     * @param preference Preference that triggered the event
     * @param newValue Contains the new value of the field
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if (preference == serverAddressPref) {
            // An empty address is rejected. No format check is made beyond non-emptiness.
            boolean result = validateText(newValue);
            if (result) {
                preference.setSummary((String) newValue);
                saveValue(preference.getKey(), newValue);
            }
            return result;
        }
        else if (preference == serverPortPref) {
            // The range is inclusive on both ends. "1" and "65535" pass, while "0", "65536" and
            // "http" are rejected with a toast.
            boolean result = validateIntRange(newValue, 1, 65535);
            if (result) {
                preference.setSummary((String) newValue);
                saveValue(preference.getKey(), newValue);
            }
            return result;
        }
        else {
            // Any other preference is handled by DevicePreferences, which bound the common
            // preferences.
            return super.onPreferenceChange(preference, newValue);
        }
    }

}
