/*
 * Edits the common part of a device and links to its data and connect pages. Subclasses load their
 * own preference XML and extend binding, saved-value replay and change handling. This class owns
 * the device name, the two page links and the deviceKey read from the intent. Clicking a link
 * starts DataPreferences or ConnectPreferences for a result with request code 1 or 2, and
 * onActivityResult then rebuilds that link's summary from the stored device settings.
 */
package com.milerio.stdio.android.preference.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import com.milerio.commons.logger.LoggerFactory;

import app.log.Logger2;

import app.stdio.config.PreferenceLauncher;
import config.PreferenceSummaries;

import app.datasource.DataSourceType;

import stdio.device.DeviceSettings;

/**
 * Device edit page with links to the data and connect pages
 */
public class DevicePreferences extends PreferenceActivitySkeleton implements Preference.OnPreferenceChangeListener,
        Preference.OnPreferenceClickListener {

    /**
     * Shared by subclasses, which log through it as well.
     */
    public static final Logger2 LOG = LoggerFactory.getLogger("StdIO");

    /**
     * Null when the launching intent has no PARAM_DEVICE_KEY. It is passed on to every save and to
     * the pages opened from here.
     */
    public String deviceKey;

    public EditTextPreference namePreference;
    public Preference dataPagePreference;
    public Preference connectPagePreference;

    @Override
    public void addPreferences() {
        // Specific classes load preferences...
    }

    @Override
    public void bindPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        // Text field: device name
        namePreference = (EditTextPreference) bindPreference( //
                preferenceScreen, "STDIO.DEVICE_NAME", this, null);

        // Link: data page
        dataPagePreference = bindPreference(preferenceScreen, "STDIO.DATA_PAGE", null, this);

        // Link: connect page
        connectPagePreference = bindPreference(preferenceScreen, "STDIO.CONNECT_PAGE", null, this);
    }

    @Override
    public void applySavedValues() {
        // Saved values of this class
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Retrieve device name
        if (namePreference != null) {
            String initialValue = sharedPreferences.getString("STDIO.DEVICE_NAME", null);
            // The name is replayed so it gets its summary. The two headers are then rebuilt from
            // the stored device rather than from a single key.
            this.onPreferenceChange(namePreference, initialValue);
        }

        // Update data summary (header)
        if (dataPagePreference != null) {
            updateDataSummary();
        }

        // Update connect summary (header)
        if (connectPagePreference != null) {
            updateConnectSummary();
        }
    }

    public void saveValue(String key, Object value) {
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceLauncher.saveValue(sharedPreferences, deviceKey, key, value);
    }

    /**
     * Update connection pages summary from preference values.
     */
    public final void updateConnectSummary() {
        if (connectPagePreference != null) {

            PreferenceManager preferenceManager = getPreferenceManager();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // Each call reloads the whole device from the default shared preferences. When
            // loadDevice returns null, the error is logged and the previous summary stays.
            DeviceSettings device = PreferenceLauncher.loadDevice(sharedPreferences);
            if (device != null) {
                String summary = PreferenceSummaries.connectSummary(this, device);
                connectPagePreference.setSummary(summary);
            }

            else {
                LOG.error("Error updating connect summary (cannot retrieve editor values).");
            }
        }
    }

    /**
     * Update data pages summary from preference values.
     */
    public final void updateDataSummary() {
        if (dataPagePreference != null) {

            PreferenceManager preferenceManager = getPreferenceManager();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            DeviceSettings device = PreferenceLauncher.loadDevice(sharedPreferences);
            if (device != null) {
                String summary = PreferenceSummaries.dataSummary(this, device);
                dataPagePreference.setSummary(summary);
            }

            else {
                LOG.error("Error updating data summary (cannot retrieve editor values).");
            }
        }
    }

    /**
     * Runs when a launched page returns. resultCode is ignored, so the summary is rebuilt however
     * the page was left.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 1: data page, 2: connect page
        if (requestCode == 1) {
            updateDataSummary();
        }

        else if (requestCode == 2) {
            updateConnectSummary();
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Unlike ConnectPreferences and DataPreferences, this class reads the key only after the
        // base onCreate has run.
        super.onCreate(savedInstanceState);

        if (getIntent().hasExtra("PARAM_DEVICE_KEY")) {
            // Retrieve device key...
            deviceKey = getIntent().getStringExtra("PARAM_DEVICE_KEY");
        }

        else {
            // No device key passed
            deviceKey = null;
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean result = true;

        // Device name
        if (preference == namePreference) {
            // A name failing validateText returns false, so the framework rejects it and neither
            // the summary nor the stored value changes. Any other preference returns true, which
            // is also what subclasses get when they defer an unrecognised preference here.
            result = validateText(newValue);
            if (result) {
                preference.setSummary((String) newValue);
                saveValue(preference.getKey(), newValue);
            }
        }

        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        // Clicks on any other key return false, leaving them to the framework.
        boolean handled = false;

        if (key.equals("STDIO.DATA_PAGE")) {
            Intent intent = new Intent(this, DataPreferences.class);
            intent.putExtra("PARAM_DEVICE_KEY", deviceKey);
            startActivityForResult(intent, 1);
            handled = true;
        }

        else if (key.equals("STDIO.CONNECT_PAGE")) {
            // The connect page needs a source type, sent as its ordinal. When currentSourceType
            // returns null no page opens, yet the click still counts as handled.
            DataSourceType sourceType = PreferenceLauncher.currentSourceType(this);

            if (sourceType != null) {
                Intent intent = new Intent(this, ConnectPreferences.class);
                intent.putExtra("PARAM_DEVICE_KEY", deviceKey);
                intent.putExtra("PARAM_DEVICE_TYPE", sourceType.ordinal());
                startActivityForResult(intent, 2);
            }

            handled = true;
        }

        // Final result...
        return handled;
    }

}
