/*
 * Edits a Bluetooth client device on top of the common device page. It loads the client preference
 * XML and binds a Bluetooth device picker and an insecure-RFCOMM check box. Changes to both are
 * persisted through the inherited saveValue. bindPreferences and applySavedValues run the base
 * steps first, and onPreferenceChange claims its two preferences before deferring to the base
 * handler, so the device name and page links keep working. On resume, an open picker dialog has
 * its device list refreshed.
 */
package com.milerio.stdio.android.preference.activity;

import app.resources.PreferenceXmlRes;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.milerio.stdio.android.preference.BluetoothDevicePreference;

/**
 * Configuration page for a Bluetooth client device
 */
public class BluetoothClientPreferences extends DevicePreferences {

    public BluetoothDevicePreference bluetoothDevicePreference;
    public CheckBoxPreference rfcommInsecurePreference;

    @Override
    public void addPreferences() {
        // Load preferences
        addPreferencesFromResource(PreferenceXmlRes.BLUETOOTH_CLIENT);
    }

    @Override
    public void bindPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        // Base class binding (common preferences)
        super.bindPreferences(savedInstanceState, preferenceScreen);

        // Bluetooth device binding
        bluetoothDevicePreference = (BluetoothDevicePreference) bindPreference( //
                preferenceScreen, "STDIO.BLUETOOTH_DEVICE", this, null);

        // Insecure RFCOMM binding
        rfcommInsecurePreference = (CheckBoxPreference) bindPreference( //
                preferenceScreen, "STDIO.RFCOMM_INSECURE", this, null);

    }

    @Override
    public void applySavedValues() {
        // Base class saved values
        super.applySavedValues();

        // Saved values of this class
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Retrieve Bluetooth device - may be empty
        if (bluetoothDevicePreference != null) {
            // Only the device is replayed here. A null stored value still goes through
            // onPreferenceChange and is handed to saveValue unchanged, with no summary set.
            String initialValue = preferences.getString("STDIO.BLUETOOTH_DEVICE", null);
            onPreferenceChange(bluetoothDevicePreference, initialValue);
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean result = true;

        // Bluetooth Device
        if (preference == bluetoothDevicePreference) {
            // The device and RFCOMM values are stored without validation or a summary, and result
            // stays true so the widget accepts them.
            saveValue(preference.getKey(), newValue);
        }

        // Insecure RFCOMM
        else if (preference == rfcommInsecurePreference) {
            saveValue(preference.getKey(), newValue);
        }

        else {
            result = super.onPreferenceChange(preference, newValue);
        }

        return result;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Check if a dialog is currently opened
        if (bluetoothDevicePreference.getDialog() != null) {
            bluetoothDevicePreference.refreshDeviceList();
        }
    }

}
