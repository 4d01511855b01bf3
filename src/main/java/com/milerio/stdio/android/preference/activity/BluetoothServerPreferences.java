/*
 * Edits a Bluetooth server device by adding a service name field, loaded from the server
 * preference XML, to the common device page. Binding and the replay of saved values run the base
 * steps first, then handle the service name. Any other change falls back to the base handler,
 * which covers the device name.
 */
package com.milerio.stdio.android.preference.activity;

import app.resources.PreferenceXmlRes;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Configuration page for a Bluetooth server device
 */
public class BluetoothServerPreferences extends DevicePreferences {

    public EditTextPreference serviceNamePreference;

    @Override
    public void addPreferences() {
        // Load preferences
        addPreferencesFromResource(PreferenceXmlRes.BLUETOOTH_SERVER);
    }

    @Override
    public void bindPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        // Base class binding (common preferences) of DevicePreferences
        super.bindPreferences(savedInstanceState, preferenceScreen);

        // Service name binding
        serviceNamePreference = (EditTextPreference) bindPreference( //
                preferenceScreen, "STDIO.SERVICE_NAME", this, null);

    }

    @Override
    public void applySavedValues() {
        // Base class saved values
        super.applySavedValues();

        // Saved values of this class
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Retrieve service name - may be empty
        if (serviceNamePreference != null) {
            // A missing stored name arrives as null and is still passed on, so setSummary and
            // saveValue receive null.
            String initialValue = preferences.getString("STDIO.SERVICE_NAME", null);
            onPreferenceChange(serviceNamePreference, initialValue);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean result = true;

        // Service name
        if (preference == serviceNamePreference) {
            // Unlike the device name, this value is not validated: any string, including an empty
            // one, is shown as the summary and saved, and the change is always accepted.
            preference.setSummary((String) newValue);
            saveValue(preference.getKey(), newValue);
        }

        else {
            result = super.onPreferenceChange(preference, newValue);
        }

        return result;
    }

}
