/*
 * Edits how incoming data is assembled for one device: a master switch plus three optional modes
 * (by size, by timeout and by delimiter), each with its own value field. bindPreferences links the
 * fields through Android preference dependencies, so a value is editable only while its mode and
 * the master switch are on. applySavedValues replays the three stored text values through
 * onPreferenceChange to build their summaries. Every accepted change is written via saveValue
 * under the device key from the intent. Leaving with Back turns the master switch off if no mode
 * is checked.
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

/**
 * Configuration page for the input data assembly settings
 */
public class DataPreferences extends PreferenceActivitySkeleton implements Preference.OnPreferenceChangeListener {

    public String deviceKey;

    public CheckBoxPreference assemblyEnabledPreference;

    public CheckBoxPreference sizeEnabledPreference;
    public EditTextPreference sizePreference;

    public CheckBoxPreference timeoutEnabledPreference;
    public EditTextPreference timeoutPreference;

    public CheckBoxPreference delimiterEnabledPreference;
    public EditTextPreference delimiterPreference;
    public CheckBoxPreference includeDelimiterPreference;

    @Override
    public void addPreferences() {
        // Load preferences
        addPreferencesFromResource(PreferenceXmlRes.DATA);
    }

    @Override
    public void bindPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {

        // Check box: assembly
        assemblyEnabledPreference = (CheckBoxPreference) bindPreference( //
                preferenceScreen, "STDIO.DATA_ASSEMBLY_ENABLED", this, null);

        // Check box: assembly by size
        sizeEnabledPreference = (CheckBoxPreference) bindPreference( //
                preferenceScreen, "STDIO.DATA_SIZE_ENABLED", this, null);
        if (sizeEnabledPreference != null) {
            // The dependencies chain. Unchecking assembly disables this box, and a disabled box in
            // turn disables the size field that depends on it, so one switch greys out the whole
            // size branch.
            sizeEnabledPreference.setDependency("STDIO.DATA_ASSEMBLY_ENABLED");
        }

        // Text field: assembly size
        sizePreference = (EditTextPreference) bindPreference( //
                preferenceScreen, "STDIO.DATA_SIZE", this, null);
        if (sizePreference != null) {
            sizePreference.setDependency("STDIO.DATA_SIZE_ENABLED");
        }

        // Check box: assembly by timeout
        timeoutEnabledPreference = (CheckBoxPreference) bindPreference( //
                preferenceScreen, "STDIO.DATA_TIMEOUT_ENABLED", this, null);
        if (timeoutEnabledPreference != null) {
            timeoutEnabledPreference.setDependency("STDIO.DATA_ASSEMBLY_ENABLED");
        }

        // Text field: assembly timeout
        timeoutPreference = (EditTextPreference) bindPreference( //
                preferenceScreen, "STDIO.DATA_TIMEOUT", this, null);
        if (timeoutPreference != null) {
            timeoutPreference.setDependency("STDIO.DATA_TIMEOUT_ENABLED");
        }

        // Check box: assembly by delimiter
        delimiterEnabledPreference = (CheckBoxPreference) bindPreference( //
                preferenceScreen, "STDIO.DATA_DELIMITER_ENABLED", this, null);
        if (delimiterEnabledPreference != null) {
            delimiterEnabledPreference.setDependency("STDIO.DATA_ASSEMBLY_ENABLED");
        }

        // Text field: delimiter
        delimiterPreference = (EditTextPreference) bindPreference( //
                preferenceScreen, "STDIO.DATA_DELIMITER", this, null);
        if (delimiterPreference != null) {
            // The delimiter text and the include-delimiter box both depend on the delimiter mode,
            // so they are enabled and disabled together.
            delimiterPreference.setDependency("STDIO.DATA_DELIMITER_ENABLED");
        }

        // Check box: include delimiter
        includeDelimiterPreference = (CheckBoxPreference) bindPreference( //
                preferenceScreen, "STDIO.DATA_INCLUDE_DELIMITER", this, null);
        if (includeDelimiterPreference != null) {
            includeDelimiterPreference.setDependency("STDIO.DATA_DELIMITER_ENABLED");
        }
    }

    @Override
    public void applySavedValues() {
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Retrieve assembly size - may be empty
        if (sizePreference != null) {
            // Only the text fields are replayed, since only they carry summaries; the check boxes
            // are not passed through here.
            String initialValue = sharedPreferences.getString("STDIO.DATA_SIZE", null);
            onPreferenceChange(sizePreference, initialValue);
        }

        // Retrieve timeout - may be empty
        if (timeoutPreference != null) {
            String initialValue = sharedPreferences.getString("STDIO.DATA_TIMEOUT", null);
            onPreferenceChange(timeoutPreference, initialValue);
        }

        // Retrieve delimiter - may be empty
        if (delimiterPreference != null) {
            String initialValue = sharedPreferences.getString("STDIO.DATA_DELIMITER", null);
            onPreferenceChange(delimiterPreference, initialValue);
        }

    }

    public void saveValue(String key, Object value) {
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // Writes through PreferenceLauncher with this page's deviceKey, which DevicePreferences
        // puts in the intent when it opens this page.
        PreferenceLauncher.saveValue(sharedPreferences, deviceKey, key, value);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Retrieve device key...
        Intent intent = getIntent();
        // The key is read before the base onCreate, so it is already set for anything the base
        // setup triggers.
        deviceKey = intent.getStringExtra("PARAM_DEVICE_KEY");

        // Continue...
        super.onCreate(savedInstanceState);
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        // The four check boxes are saved without validation and always accepted. The text fields
        // are validated first and return false on bad input, so the framework rejects the edit and
        // neither the summary nor the stored value changes.
        boolean result = true;

        // Assembly
        if (preference == assemblyEnabledPreference) {
            saveValue(preference.getKey(), newValue);
        }

        // Assembly by size
        else if (preference == sizeEnabledPreference) {
            saveValue(preference.getKey(), newValue);
        }

        // Assembly size
        else if (preference == sizePreference) {
            // Size has a lower bound of 1, while the timeout below allows 0. The size summary is
            // built by sizeSummary.
            result = validateIntRange(newValue, 1, Integer.MAX_VALUE);
            if (result) {
                String summary = PreferenceSummaries.sizeSummary(this, (String) newValue);
                preference.setSummary(summary);
                saveValue(preference.getKey(), newValue);
            }
        }

        // Assembly by timeout
        else if (preference == timeoutEnabledPreference) {
            saveValue(preference.getKey(), newValue);
        }

        // Assembly timeout
        else if (preference == timeoutPreference) {
            result = validateIntRange(newValue, 0, Integer.MAX_VALUE);
            if (result) {
                // The assembly timeout reuses the delay summary format from PreferenceSummaries.
                String summary = PreferenceSummaries.delaySummary(this, (String) newValue);
                preference.setSummary(summary);
                saveValue(preference.getKey(), newValue);
            }
        }

        // Assembly by delimiter
        else if (preference == delimiterEnabledPreference) {
            saveValue(preference.getKey(), newValue);
        }

        // Assembly delimiter
        else if (preference == delimiterPreference) {
            // The delimiter is checked with validateText and then shown verbatim as its own
            // summary.
            result = validateText(newValue);
            if (result) {
                preference.setSummary((String) newValue);
                saveValue(preference.getKey(), newValue);
            }
        }

        // Include delimiter
        else if (preference == includeDelimiterPreference) {
            saveValue(preference.getKey(), newValue);
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        // Assembly enabled without any assembly mode: disable it
        if (assemblyEnabledPreference.isChecked()) {
            // disableAssembly starts true, and each &= clears it if that mode is checked. With
            // size, timeout and delimiter all unchecked it stays true; checking only timeout makes
            // it false, and the master switch stays on.
            boolean disableAssembly = true;
            disableAssembly &= sizeEnabledPreference.isChecked() == false;
            disableAssembly &= timeoutEnabledPreference.isChecked() == false;
            disableAssembly &= delimiterEnabledPreference.isChecked() == false;
            if (disableAssembly) {
                // Disable assembly...
                assemblyEnabledPreference.setChecked(false);
                // saveValue is called explicitly because this change comes from code, not the
                // user, and so does not pass through onPreferenceChange.
                saveValue(assemblyEnabledPreference.getKey(), Boolean.FALSE);
            }
        }

        // Continue...
        super.onBackPressed();
    }

}
