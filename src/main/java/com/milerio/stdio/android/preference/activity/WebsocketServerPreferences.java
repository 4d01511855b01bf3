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
 * WebSocket Server Preference Panel
 */
public class WebsocketServerPreferences extends INetServerPreferences {

    public CheckBoxPreference sslEnabledPref;
    public EditTextPreference sslStorePasswordPref;
    public EditTextPreference sslKeyPasswordPref;

    /**
     * Adds the websocket server specific preferences to be used by the graphic interface
     */
    @Override
    public void addPreferences() {
        addPreferencesFromResource(PreferenceXmlRes.websocketServerPrefs);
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

        sslEnabledPref          = (CheckBoxPreference) bindPreference(screen,
                "STDIO.SSL_ENABLED",           this, null);
        sslStorePasswordPref    = (EditTextPreference) bindPreference(screen,
                "STDIO.SSL_STORE_PASSWORD",    this, null);
        if (sslStorePasswordPref != null) {
            // Both password fields depend on the SSL checkbox, so they are disabled while SSL is
            // off.
            sslStorePasswordPref.setDependency("STDIO.SSL_ENABLED");
        }
        sslKeyPasswordPref      = (EditTextPreference) bindPreference(screen,
                "STDIO.SSL_KEY_PASSWORD",      this, null);
        if (sslKeyPasswordPref != null) {
            sslKeyPasswordPref.setDependency("STDIO.SSL_ENABLED");
        }
    }

    /**
     * Restores the saved Store and Key passwords
     */
    @Override
    public void applySavedValues() {
        // Apply common preferences first...
        super.applySavedValues();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // Each password is replayed only if its preference exists on the screen. The port and
        // common values are replayed first by the super call.
        if (sslStorePasswordPref != null) {
            this.onPreferenceChange(sslStorePasswordPref,
                    prefs.getString("STDIO.SSL_STORE_PASSWORD", null));
        }
        if (sslKeyPasswordPref != null) {
            this.onPreferenceChange(sslKeyPasswordPref,
                    prefs.getString("STDIO.SSL_KEY_PASSWORD", null));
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
        // The SSL flag and both passwords are accepted without validation. An empty password is
        // also saved.
        if (preference == sslEnabledPref) {
            saveValue(preference.getKey(), newValue);
        }
        else if (preference == sslStorePasswordPref) {
            preference.setSummary(maskedSummary(newValue));
            saveValue(preference.getKey(), newValue);
        }
        else if (preference == sslKeyPasswordPref) {
            preference.setSummary(maskedSummary(newValue));
            saveValue(preference.getKey(), newValue);
        }
        else {
            return super.onPreferenceChange(preference, newValue);
        }
        // The three branches handled in this class all end here and accept the change. Only
        // delegated preferences can be refused.
        return true;
    }

    /**
     * Returns a summary that hides the password value
     */
    private static String maskedSummary(Object value) {
        if (value == null || ((String) value).isEmpty()) {
            return null;
        }
        return "********";
    }

}
