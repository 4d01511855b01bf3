package com.milerio.stdio.android.preference.activity;

import app.resources.PreferenceXmlRes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;

import app.stdio.config.PreferenceLauncher;

import app.datasource.HttpSettings;

/**
 * Configuration UI for the HTTP request module
 */
public class HttpRequestPreferences extends PreferenceActivitySkeleton implements Preference.OnPreferenceChangeListener {

    public String deviceKey;

    public ListPreference requestMethodPref;
    public Preference getCategoryPref;

    public ListPreference dataEncodingPref;
    public EditTextPreference dataCharsetPref;
    public Preference postCategoryPref;
    public EditTextPreference contentTypePref;

    /**
     * Adds the preferences to be presented in UI
     */
    @Override
    public void addPreferences() {
        addPreferencesFromResource(PreferenceXmlRes.httpRequestPrefs);
    }

    /**
     * Initializes class properties, binding their variables to the GUI
     * components that are displayed.
     *
     * @param savedInstanceState Bundle instance
     * @param screen PreferenceScreen instance
     */
    @Override
    public void bindPreferences(Bundle savedInstanceState, PreferenceScreen screen) {
        requestMethodPref       = (ListPreference) bindPreference(screen,
                "STDIO.REQUEST_METHOD",           this, null);

        // GET Request only
        getCategoryPref         = getPreferenceScreen().findPreference("CATEGORY_GET");

        dataEncodingPref        = (ListPreference) bindPreference(screen,
                "STDIO.DATA_ENCODING",    this, null);
        dataCharsetPref         = (EditTextPreference) bindPreference(screen,
                "STDIO.DATA_CHARSET",     this, null);

        // POST Request only
        postCategoryPref        = getPreferenceScreen().findPreference("CATEGORY_POST");

        contentTypePref         = (EditTextPreference) bindPreference(screen,
                "STDIO.CONTENT_TYPE",        this, null);
    }

    /**
     * Restores the values saved in the SharedPreferences of the object
     */
    @Override
    public void applySavedValues() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        if (requestMethodPref != null) {
            // Saved values are replayed through onPreferenceChange so that summaries and enabled
            // states match what is stored. Each value is also saved again under deviceKey. The
            // returned result is ignored here.
            this.onPreferenceChange(requestMethodPref,
                    prefs.getString("STDIO.REQUEST_METHOD", null));
        }
        if (dataEncodingPref != null) {
            this.onPreferenceChange(dataEncodingPref,
                    prefs.getString("STDIO.DATA_ENCODING", null));
        }
        if (dataCharsetPref != null) {
            this.onPreferenceChange(dataCharsetPref,
                    prefs.getString("STDIO.DATA_CHARSET", null));
        }
        if (contentTypePref != null) {
            this.onPreferenceChange(contentTypePref,
                    prefs.getString("STDIO.CONTENT_TYPE", null));
        }
    }

    /**
     * Saves the values specified for the preferences in the SharedPreferences
     * object for the application
     *
     * @param key String containing the preference to be saved
     * @param newValue Object instance containing the new parameter
     */
    public void savePreference(String key, Object newValue) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
        PreferenceLauncher.saveValue(prefs, deviceKey, key, newValue);
    }

    /**
     * Reads the device key from the calling Intent, then builds the view
     *
     * @param savedInstanceState Bundle instance
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        Intent intent = getIntent();
        // The key must be read before super.onCreate, because that call ends in applySavedValues,
        // which saves through savePreference and so already needs deviceKey.
        deviceKey = intent.getStringExtra("PARAM_DEVICE_KEY");
        super.onCreate(savedInstanceState);
    }

    /**
     * Handles the change of any of the configuration fields
     *
     * @param preference Preference object that triggered the action
     * @param newValue Object instance containing the new configuration parameter
     * @return boolean true if the new value is accepted
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Preferences not matched below fall through with true, so the change is accepted without
        // being saved here.
        boolean result = true;
        if (preference == requestMethodPref) {
            try {
                // The value is saved before it is parsed, so a name that is not a RequestMethod
                // constant is still stored even though the categories are left unchanged.
                savePreference(preference.getKey(), newValue);
                // Enum valueOf throws IllegalArgumentException for a name with no matching
                // constant. The catch below relies on that.
                HttpSettings.RequestMethod method = HttpSettings.RequestMethod.valueOf(String.valueOf(newValue));
                if (getCategoryPref != null) {
                    // At most one category is enabled. GET enables only the GET group and POST
                    // only the POST group. Any other method disables both.
                    getCategoryPref.setEnabled(method == HttpSettings.RequestMethod.GET);
                }
                if (postCategoryPref != null) {
                    postCategoryPref.setEnabled(method == HttpSettings.RequestMethod.POST);
                }
            }
            catch (IllegalArgumentException e) {
                // Unknown value: the categories stay as they are
            }
        }
        else if (preference == dataEncodingPref) {
            try {
                // As with the request method, the value is stored even when valueOf rejects it.
                savePreference(preference.getKey(), newValue);
                HttpSettings.BodyEncoding encoding = HttpSettings.BodyEncoding.valueOf(String.valueOf(newValue));
                // The charset field is enabled only for encodings that are textual.
                dataCharsetPref.setEnabled(encoding.isTextual());
            }
            catch (IllegalArgumentException e) {
                // Unknown value: the charset preference stays as it is
            }
        }
        else if (preference == dataCharsetPref) {
            // An empty value is rejected with a toast. Returning false makes the framework keep
            // the previous value, so the summary and the saved value stay unchanged.
            result = validateText(newValue);
            if (result) {
                preference.setSummary((String) newValue);
                savePreference(preference.getKey(), newValue);
            }
        }
        else if (preference == contentTypePref) {
            result = validateText(newValue);
            if (result) {
                preference.setSummary((String) newValue);
                savePreference(preference.getKey(), newValue);
            }
        }
        return result;
    }

}
