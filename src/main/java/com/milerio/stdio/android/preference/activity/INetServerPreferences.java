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
 * of the modules that listen with Internet as server
 */
public class INetServerPreferences extends DevicePreferences {

    public EditTextPreference serverPortPref;

    /**
     * Adds all the specific preferences for this type of modules,
     * common for all interface lines
     */
    @Override
    public void addPreferences() {
        addPreferencesFromResource(PreferenceXmlRes.inetServerPrefs);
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

        // Server port
        serverPortPref = (EditTextPreference) bindPreference(screen, "STDIO.SERVER_PORT", this, null);
    }

    /**
     * Restores the saved values of the configuration
     * parameters
     */
    @Override
    public void applySavedValues() {
        // Apply common preferences first...
        super.applySavedValues();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // The common values are replayed first by the super call. The port is the only value added
        // here.
        if (serverPortPref != null) {
            this.onPreferenceChange(serverPortPref, prefs.getString("STDIO.SERVER_PORT", null));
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
        if (preference == serverPortPref) {
            // The range check is inclusive. "80" passes, "0" or "70000" are rejected, and the
            // stored value stays unchanged.
            boolean result = validateIntRange(newValue, 1, 65535);
            if (result) {
                preference.setSummary((String) newValue);
                saveValue(preference.getKey(), newValue);
            }
            return result;
        }
        else {
            // Anything other than the port goes to DevicePreferences.
            return super.onPreferenceChange(preference, newValue);
        }
    }

}
