/*
 * Edits an HTTP client device on top of the network client page: a link to the request page, a
 * multi-select response format, and SSL with an optional keystore file. Binding and saved-value
 * replay call the base steps first. onPreferenceChange, onPreferenceClick and onActivityResult
 * handle this page's preferences and hand everything else to the base class. The request link
 * opens HttpRequestPreferences with request code 3, and its summary is rebuilt from the stored
 * device settings when that page returns.
 */
package com.milerio.stdio.android.preference.activity;

import resources.ArrayRes;
import app.resources.PreferenceXmlRes;
import app.resources.StringRes;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.MultiSelectListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import app.stdio.config.PreferenceLauncher;
import config.PreferenceSummaries;

import stdio.device.DeviceSettings;

/**
 * Configuration page for the HTTP settings
 */
public class HttpClientPreferences extends INetClientPreferences {

    public Preference requestPagePreference;
    public MultiSelectListPreference responseFormatPreference;
    public CheckBoxPreference sslEnabledPreference;
    public CheckBoxPreference keystoreEnabledPreference;
    public EditTextPreference keystoreFilePreference;

    @Override
    public void addPreferences() {
        // Load preferences
        addPreferencesFromResource(PreferenceXmlRes.HTTP_CLIENT);
    }

    @Override
    public void bindPreferences(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        // Base class binding (common preferences)
        super.bindPreferences(savedInstanceState, preferenceScreen);

        // Request page link
        requestPagePreference = bindPreference(preferenceScreen, "STDIO.REQUEST_PAGE", null, this);

        // Response format
        responseFormatPreference = (MultiSelectListPreference) bindPreference(preferenceScreen,
                "STDIO.RESPONSE_FORMAT", this, null);

        // SSL Enabled
        sslEnabledPreference = (CheckBoxPreference) bindPreference( //
                preferenceScreen, "STDIO.SSL_ENABLED", this, null);

        // SSL Keystore Enabled
        keystoreEnabledPreference = (CheckBoxPreference) bindPreference( //
                preferenceScreen, "STDIO.SSL_KEYSTORE_ENABLED", this, null);
        if (keystoreEnabledPreference != null) {
            // The keystore box depends on SSL and the keystore file depends on the keystore box,
            // so turning SSL off greys out both.
            keystoreEnabledPreference.setDependency("STDIO.SSL_ENABLED");
        }

        // SSL Keystore
        keystoreFilePreference = (EditTextPreference) bindPreference( //
                preferenceScreen, "STDIO.SSL_KEYSTORE_FILE", this, null);
        if (keystoreFilePreference != null) {
            keystoreFilePreference.setDependency("STDIO.SSL_KEYSTORE_ENABLED");
        }
    }

    @Override
    public void applySavedValues() {
        // Base class saved values
        super.applySavedValues();

        // Saved values of this class
        PreferenceManager preferenceManager = getPreferenceManager();
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        // Update request summary (header)
        if (requestPagePreference != null) {
            updateRequestSummary();
        }

        // Retrieve response format
        if (responseFormatPreference != null) {
            // The stored set is replayed to build the summary. It is only replayed when present.
            Set<String> initialValue = sharedPreferences.getStringSet("STDIO.RESPONSE_FORMAT", null);
            // A null set would reach formatSelection.size() in onPreferenceChange and throw, hence
            // the check.
            if (initialValue != null) {
                this.onPreferenceChange(responseFormatPreference, initialValue);
            }
        }

        // Retrieve keystore file
        if (keystoreFilePreference != null) {
            // The keystore path is replayed even when absent, so a null value goes through
            // validateText.
            String initialValue = sharedPreferences.getString("STDIO.SSL_KEYSTORE_FILE", null);
            this.onPreferenceChange(keystoreFilePreference, initialValue);
        }
    }

    /**
     * Update request pages summary from preference values.
     */
    public final void updateRequestSummary() {
        if (requestPagePreference != null) {

            PreferenceManager preferenceManager = getPreferenceManager();
            SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
            // This is the same reload as the base headers: the whole device is read again, and a
            // null result is logged, leaving the summary as it was.
            DeviceSettings device = PreferenceLauncher.loadDevice(sharedPreferences);
            if (device != null) {
                String summary = PreferenceSummaries.requestSummary(this, device);
                requestPagePreference.setSummary(summary);
            }

            else {
                LOG.error("Error updating data summary (cannot retrieve editor values).");
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The base class runs first so its own request codes are still handled. Code 3 must stay
        // distinct from the codes already used in this package, 1 and 2.
        super.onActivityResult(requestCode, resultCode, data);
        // 3: request page
        if (requestCode == 3) {
            updateRequestSummary();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {

        boolean result = true;

        // Response format
        if (preference == responseFormatPreference) {
            // The set is saved before the summary is built, and the change is always accepted.
            saveValue(preference.getKey(), newValue);
            @SuppressWarnings("unchecked")
            Set<String> formatSelection = (Set<String>) newValue;
            String summaryTemplate = getResources().getString(StringRes.SUMMARY_FORMAT);
            String[] list = getResources().getStringArray(ArrayRes.RESPONSE_FORMAT_LABELS);
            String[] ids = getResources().getStringArray(ArrayRes.RESPONSE_FORMAT_VALUES);
            // Choosing every value shows the all-label instead of a list. This relies on the
            // selection holding only known values, so that its size equals ids.length only when
            // all are picked.
            if (formatSelection.size() == ids.length) {
                String allText = getResources().getString(StringRes.SUMMARY_ALL);
                preference.setSummary(String.format(summaryTemplate, allText));

            }

            else {
                List<String> selectedList = new ArrayList<String>();
                // Labels follow the order of the values array, not the order of the selection, so
                // the two arrays must line up index by index. Example: values [a, b, c], labels
                // [A, B, C] and selection {c, a} give "A, C" inside the template; an empty
                // selection gives an empty list.
                for (int i = 0; i < ids.length; i++) {
                    if (formatSelection.contains(ids[i])) {
                        selectedList.add(list[i]);
                    }
                }
                preference.setSummary(String.format(summaryTemplate, TextUtils.join(", ", selectedList)));
            }
        }

        // Enable SSL
        else if (preference == sslEnabledPreference) {
            saveValue(preference.getKey(), newValue);
        }

        // Enable keystore
        else if (preference == keystoreEnabledPreference) {
            saveValue(preference.getKey(), newValue);
        }

        // Select keystore file
        else if (preference == keystoreFilePreference) {
            // An invalid keystore path returns false, so the framework keeps the old value; a
            // valid one is shown verbatim and saved.
            result = validateText(newValue);
            if (result) {
                preference.setSummary((String) newValue);
                saveValue(preference.getKey(), newValue);
            }
        }

        else {
            // Everything else, including the base page's own preferences, is left to the parent
            // class.
            result = super.onPreferenceChange(preference, newValue);
        }

        return result;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();
        boolean handled = false;

        // Only the request link is handled here; other keys, such as the base page links, go to
        // the parent onPreferenceClick.
        if (key.equals("STDIO.REQUEST_PAGE")) {
            Intent intent = new Intent(this, HttpRequestPreferences.class);
            intent.putExtra("PARAM_DEVICE_KEY", deviceKey);
            startActivityForResult(intent, 3);
            handled = true;
        }

        else {
            handled = super.onPreferenceClick(preference);
        }

        // Final result...
        return handled;
    }

}
