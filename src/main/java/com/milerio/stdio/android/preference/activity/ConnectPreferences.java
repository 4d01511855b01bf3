/*
 * Edits one device's connection settings: attempt count, timeout and delay, plus automatic
 * reconnection with its own attempts and delay. onCreate reads the device key and the connection
 * type from the launching intent, and bindPreferences shapes the screen from that type.
 * applySavedValues replays stored text values through onPreferenceChange so each gets its summary.
 * onPreferenceChange checks numeric ranges, refreshes summaries and writes accepted values through
 * saveValue under the device key; a rejected value returns false, which makes the Android
 * preference framework drop the edit.
 */
package com.milerio.stdio.android.preference.activity;

import app.resources.PreferenceXmlRes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.stdio.config.PreferenceLauncher;
import config.PreferenceSummaries;

import app.datasource.DataSourceType;

/**
 * Configuration page for the connect transport settings
 */
public class ConnectPreferences extends PreferenceActivitySkeleton implements Preference.OnPreferenceChangeListener {

    public String deviceKey;
    /**
     * Decoded from the PARAM_DEVICE_TYPE ordinal in onCreate. It decides whether the timeout field
     * is enabled and whether the reconnect category is shown.
     */
    public DataSourceType connectionType;

    public EditTextPreference attemptsPreference;
    public EditTextPreference timeoutPreference;
    public EditTextPreference delayPreference;
    public Preference reconnectCategoryPreference;
    public CheckBoxPreference reconnectEnabledPreference;
    public EditTextPreference reconnectAttemptsPreference;
    public EditTextPreference reconnectDelayPreference;

    @Override
    public void addPreferences() {
        // Load preferences
        addPreferencesFromResource(PreferenceXmlRes.CONNECT);
    }

    @Override
    public void bindPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {

        // Number of attempts
        attemptsPreference = (EditTextPreference) bindPreference( //
                preferenceScreen, "STDIO.CONNECT_ATTEMPTS", this, null);

        // Text field: timeout
        timeoutPreference = (EditTextPreference) bindPreference( //
                preferenceScreen, "STDIO.CONNECT_TIMEOUT", this, null);
        if (timeoutPreference != null) {
            // The timeout stays editable only for TCP_CLIENT; every other connection type shows it
            // greyed out.
            timeoutPreference.setEnabled(connectionType == DataSourceType.TCP_CLIENT);
        }

        // Text field: delay
        delayPreference = (EditTextPreference) bindPreference( //
                preferenceScreen, "STDIO.CONNECT_DELAY", this, null);

        // Remove reconnection category for server connections
        reconnectCategoryPreference = getPreferenceScreen().findPreference("CATEGORY_RECONNECT");
        if (reconnectCategoryPreference != null) {
            // Server types lose the whole reconnect category; for any other type it is kept.
            if (connectionType.isServer()) {
                getPreferenceScreen().removePreference(reconnectCategoryPreference);
            }
        }

        // Check box: reconnect
        reconnectEnabledPreference = (CheckBoxPreference) bindPreference( //
                preferenceScreen, "STDIO.RECONNECT_ENABLED", this, null);

        // Text field: reconnect attempts
        reconnectAttemptsPreference = (EditTextPreference) bindPreference( //
                preferenceScreen, "STDIO.RECONNECT_ATTEMPTS", this, null);
        if (reconnectAttemptsPreference != null) {
            // With this dependency, the reconnect attempts and delay fields are disabled whenever
            // the reconnect check box is unchecked.
            reconnectAttemptsPreference.setDependency("STDIO.RECONNECT_ENABLED");
        }

        // Text field: reconnect delay
        reconnectDelayPreference = (EditTextPreference) bindPreference( //
                preferenceScreen, "STDIO.RECONNECT_DELAY", this, null);
        if (reconnectDelayPreference != null) {
            reconnectDelayPreference.setDependency("STDIO.RECONNECT_ENABLED");
        }
    }

    @Override
    public void applySavedValues() {
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Retrieve connect attempts
        if (attemptsPreference != null) {
            // Replaying runs the same validation as a user edit, so a stored value outside its
            // range gets no summary and is not saved again.
            String initialValue = preferences.getString("STDIO.CONNECT_ATTEMPTS", null);
            onPreferenceChange(attemptsPreference, initialValue);
        }

        // Retrieve connect timeout - may be empty
        if (timeoutPreference != null) {
            String initialValue = preferences.getString("STDIO.CONNECT_TIMEOUT", null);
            onPreferenceChange(timeoutPreference, initialValue);
        }

        // Retrieve connect delay - may be empty
        if (delayPreference != null) {
            String initialValue = preferences.getString("STDIO.CONNECT_DELAY", null);
            onPreferenceChange(delayPreference, initialValue);
        }

        // Retrieve reconnect attempts count - may be empty
        if (reconnectAttemptsPreference != null) {
            String initialValue = preferences.getString("STDIO.RECONNECT_ATTEMPTS", null);
            onPreferenceChange(reconnectAttemptsPreference, initialValue);
        }

        // Retrieve reconnect delay - may be empty
        if (reconnectDelayPreference != null) {
            String initialValue = preferences.getString("STDIO.RECONNECT_DELAY", null);
            onPreferenceChange(reconnectDelayPreference, initialValue);
        }
    }

    /**
     * Writes through PreferenceLauncher, passing the deviceKey from the intent along with the key
     * and value.
     */
    public void saveValue(String key, Object value) {
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceLauncher.saveValue(sharedPreferences, deviceKey, key, value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();

        // Retrieve device key...
        deviceKey = intent.getStringExtra("PARAM_DEVICE_KEY");

        // Retrieve device type...
        int deviceTypeOrdinal = intent.getIntExtra("PARAM_DEVICE_TYPE", 0);
        // The ordinal must be a valid index. A missing extra defaults to 0, the first constant,
        // and a value past the last constant throws ArrayIndexOutOfBoundsException.
        // DevicePreferences sends sourceType.ordinal(), so the round trip gives back the same
        // constant.
        connectionType = DataSourceType.values()[deviceTypeOrdinal];

        // Continue...
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean result = true;

        // Connect Attempts
        if (preference == attemptsPreference) {
            // The range passed is 1 to Integer.MAX_VALUE. A false result leaves both the summary
            // and the stored value untouched, and returning it makes the framework reject the
            // edit.
            result = validateIntRange(newValue, 1, Integer.MAX_VALUE);
            if (result) {
                preference.setSummary((String) newValue);
                saveValue(preference.getKey(), newValue);
            }
        }

        // Connect Timeout
        else if (preference == timeoutPreference) {
            // The timeout and both delays use 0 as the lower bound. Their summaries are built by
            // PreferenceSummaries from the raw string rather than shown verbatim.
            result = validateIntRange(newValue, 0, Integer.MAX_VALUE);
            if (result) {
                String summary = PreferenceSummaries.timeoutSummary(this, (String) newValue);
                preference.setSummary(summary);
                saveValue(preference.getKey(), newValue);
            }
        }

        // Connect Delay
        else if (preference == delayPreference) {
            result = validateIntRange(newValue, 0, Integer.MAX_VALUE);
            if (result) {
                String summary = PreferenceSummaries.delaySummary(this, (String) newValue);
                preference.setSummary(summary);
                saveValue(preference.getKey(), newValue);
            }
        }

        // Reconnect Enabled
        if (preference == reconnectEnabledPreference) {
            // The reconnect check box is saved with no validation; its Boolean goes to saveValue
            // as is.
            saveValue(preference.getKey(), newValue);
        }

        // Reconnect Attempts
        else if (preference == reconnectAttemptsPreference) {
            result = validateIntRange(newValue, 1, Integer.MAX_VALUE);
            if (result) {
                preference.setSummary((String) newValue);
                saveValue(preference.getKey(), newValue);
            }
        }

        // Reconnect Delay
        else if (preference == reconnectDelayPreference) {
            result = validateIntRange(newValue, 0, Integer.MAX_VALUE);
            if (result) {
                String summary = PreferenceSummaries.delaySummary(this, (String) newValue);
                preference.setSummary(summary);
                saveValue(preference.getKey(), newValue);
            }
        }

        // A preference matched by neither chain returns true, which accepts the change without
        // saving it here.
        return result;
    }

}
