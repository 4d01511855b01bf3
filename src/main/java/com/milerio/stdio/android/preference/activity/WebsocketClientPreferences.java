package com.milerio.stdio.android.preference.activity;

import app.resources.PreferenceXmlRes;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

/**
 * Preferences of the websocket client based modules
 */
public class WebsocketClientPreferences extends INetClientPreferences {

    public CheckBoxPreference sslEnabledPref;
    public CheckBoxPreference sslKeystoreEnabledPref;
    public EditTextPreference sslKeystoreFilePref;

    /**
     * Adds the websocket client specific preferences to be used by the graphic interface
     */
    @Override
    public void addPreferences() {
        addPreferencesFromResource(PreferenceXmlRes.websocketClientPrefs);
    }

    /**
     * Initializes the internal fields, associating them with the
     *        controls that make possible to modify them
     *
     * @param savedInstanceState Bundle instance
     * @param screen PreferenceScreen instance
     */
    @Override
    public void bindPreferences(Bundle savedInstanceState, PreferenceScreen screen) {
        // Bind common preferences, before these ones
        super.bindPreferences(savedInstanceState, screen);

        // Subclass fields are bound after the common and client ones, so onPreferenceChange can
        // identify every preference by reference.
        sslEnabledPref          = (CheckBoxPreference) bindPreference(screen,
                "STDIO.SSL_ENABLED",           this, null);
        sslKeystoreEnabledPref  = (CheckBoxPreference) bindPreference(screen,
                "STDIO.SSL_KEYSTORE_ENABLED",  this, null);
        if (sslKeystoreEnabledPref != null) {
            // This forms a chain. The keystore checkbox is disabled while SSL is off, and the file
            // path is disabled while the keystore checkbox is off.
            sslKeystoreEnabledPref.setDependency("STDIO.SSL_ENABLED");
        }
        sslKeystoreFilePref     = (EditTextPreference) bindPreference(screen,
                "STDIO.SSL_KEYSTORE_FILE",     this, null);
        if (sslKeystoreFilePref != null) {
            sslKeystoreFilePref.setDependency("STDIO.SSL_KEYSTORE_ENABLED");
        }
    }

    /**
     * Restores the saved values of the configuration parameters
     */
    @Override
    public void applySavedValues() {
        // Apply common preferences first...
        super.applySavedValues();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Only the keystore path is replayed, to restore its summary. The two checkboxes have no
        // summary to update.
        if (sslKeystoreFilePref != null) {
            this.onPreferenceChange(sslKeystoreFilePref,
                    prefs.getString("STDIO.SSL_KEYSTORE_FILE", null));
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
        if (preference == sslEnabledPref) {
            // The checkbox values are saved as given and always accepted.
            saveValue(preference.getKey(), newValue);
            return true;
        }
        else if (preference == sslKeystoreEnabledPref) {
            saveValue(preference.getKey(), newValue);
            return true;
        }
        else if (preference == sslKeystoreFilePref) {
            // An empty path is refused. No check is made that the file exists.
            boolean result = validateText(newValue);
            if (result) {
                preference.setSummary((String) newValue);
                saveValue(preference.getKey(), newValue);
            }
            return result;
        }
        else {
            // Address, port and common preferences are handled by the parent classes.
            return super.onPreferenceChange(preference, newValue);
        }
    }

}
