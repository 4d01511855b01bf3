/*
 * Lets the user set the inventory app's preferences: clearing or resetting the item template,
 * in-app purchases, audio feedback, the creator name, the Bluetooth device type and scanner
 * settings. onCreate first copies the source type of the stored first device into the TYPE_KEY
 * preference, and only then calls the superclass's onCreate. onPreferencesCreated wires the
 * listeners and the Bluetooth dependencies. Changing the type list replaces the stored device with
 * a new one of that type. Pressing Back while Bluetooth is enabled without a valid stored device
 * asks the user to configure it, and the lazily built ItemController is closed in onDestroy.
 */
package com.milerio.inventory.android.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.widget.ListAdapter;
import android.widget.Toast;

import app.compat.ActivityUtil;
import app.compat.NetworkUtil;

import app.datasource.DataSourceType;

import app.format.AppPreferences;
import app.format.SoundPlayer;

import app.ids.BoolIds;
import app.ids.StringIds;

import app.prefs.DefaultedPreferenceStore;

import app.scanner.ScannerPreferences;

import app.stdio.config.DeviceStore;
import app.stdio.config.PreferenceLauncher;
import app.stdio.config.StdioPreferences;

import app.ui2.MessageDialogFragment;

import com.milerio.android.TApplication;
import com.milerio.android.activity.CommonPreferences;
import com.milerio.android.activity.SimpleDialogPreference;
import com.milerio.android.vending.billing.activity.IabListActivity;
import com.milerio.inventory.android.ApplicationInventory;
import com.milerio.stdio.android.preference.DeviceConfigPreference;

import inventory.template.ItemController;

import java.util.Set;

import stdio.device.DeviceSettings;

/**
 * User preferences to customize the Inventory application.
 */
public class PreferencesActivity extends CommonPreferences implements SimpleDialogPreference.OnDialogClickListener {
    /**
     * Key of device slot 0. It finds the DeviceConfigPreference, and with ".TYPE" appended it is
     * the key of the type list and of the value that saveDeviceType writes.
     */
    public static final String KEY_PREFIX = StdioPreferences.deviceKey(0);
    public static final String TYPE_KEY = KEY_PREFIX + ".TYPE";

    /**
     * Created on first use by getClearController. onDestroy closes its connection and sets it back
     * to null, so null means no controller is open.
     */
    public ItemController clearController;
    /**
     * Assigned in onPreferencesCreated. typePref and deviceConfigPref are null-checked wherever
     * they are used, but isDeviceConfigured dereferences this field directly.
     */
    public CheckBoxPreference bluetoothEnabledPref;
    public ListPreference typePref;
    public DeviceConfigPreference deviceConfigPref;

    public PreferencesActivity() {
        super(BoolIds.preferences);
    }

    /**
     * The purchase list is started only when NetworkUtil reports the device online; otherwise a
     * short offline toast is shown and nothing starts.
     */
    public static void openIabList(Activity activity) {
        if (NetworkUtil.isOnline(activity)) {
            Intent intent = new Intent(activity, IabListActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            activity.startActivity(intent);
        } else {
            Toast.makeText(activity, StringIds.offlineMessage, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Used by the anonymous dialog listener in onBackPressed to reach the device config
     * preference.
     */
    public static DeviceConfigPreference getDeviceConfigPref(PreferencesActivity activity) {
        return activity.deviceConfigPref;
    }

    /**
     * Returns true when the Bluetooth device is disabled. When it is enabled, the stored first
     * device must load and be valid. If loading throws, the warning is logged and the device counts
     * as not configured.
     */
    public boolean isDeviceConfigured() {
        if (bluetoothEnabledPref.isChecked()) {
            DeviceStore store = new DeviceStore(getApplicationContext());
            try {
                // A null result from loadFirstDevice raises a NullPointerException, which the
                // catch below also turns into false.
                return store.loadFirstDevice().isValid();
            } catch (Exception e) {
                log.warning("Missing device configuration!");
                return false;
            }
        }
        return true;
    }

    public void clearInventory() {
        getClearController().clearTemplate();
    }

    public void resetTable() {
        getClearController().revertTemplate(this);
    }

    /**
     * Both clearInventory and resetTable go through here, so they share one controller per
     * activity instance.
     */
    public final ItemController getClearController() {
        if (clearController == null) {
            clearController = new ItemController(this);
        }
        return clearController;
    }

    /**
     * Any exception from loading leaves settings null, and then nothing is written. commit writes
     * synchronously, so the value is stored before the superclass's onCreate runs.
     */
    public void saveDeviceType() {
        DeviceSettings settings = null;
        try {
            settings = new DeviceStore(getApplicationContext()).loadFirstDevice();
        } catch (Exception e) {
            log.warning("Missing device configuration!");
        }
        if (settings != null) {
            // Store the source type of the configured device as preference
            SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            editor.putString(TYPE_KEY, PreferenceLauncher.validSourceType(this, settings.getSourceType()));
            editor.commit();
        }
    }

    /**
     * Opens a preference as if the user had tapped it. It scans the root adapter for the position
     * whose item equals the preference found under the same key, then clicks that position with no
     * views. Setting i to -1 stops the loop after the first match. If no position matches, nothing
     * happens.
     */
    public void clickPreference(Preference preference) {
        // Use the "default-way" of opening a preference
        PreferenceScreen servicesScreen = this.getPreferenceScreen();
        ListAdapter rootAdapter = servicesScreen.getRootAdapter();

        int i = 0;
        while (i != -1 && i < rootAdapter.getCount()) {
            if (rootAdapter.getItem(i).equals(this.findPreference(preference.getKey()))) {
                servicesScreen.onItemClick(null, null, i, 0);
                i = -1;
            } else {
                i++;
            }
        }
    }

    /*
     * overrides
     */

    @Override
    public void onDialogClick(Preference preference, int which) {
        String key = preference.getKey();
        // Only the positive button acts, and only for the two keys whose dialogs were wired in
        // onPreferencesCreated; any other button or key is ignored.
        if (which == DialogInterface.BUTTON_POSITIVE && key.equals("CLEAR_INVENTORY")) {
            clearInventory();
        } else if (which == DialogInterface.BUTTON_POSITIVE && key.equals("RESET_TABLE")) {
            resetTable();
        }
    }

    @Override
    public String buildLicenseMessage(int status, TApplication app) {
        // When billing is supported and the remaining time is negative, the message is the status
        // text formatted with the app's size limit. Otherwise the superclass builds it.
        if (app.hasBillingSupport() && app.getRemainingTime() < 0) {
            int sizeLimit = ((ApplicationInventory) app).getSizeLimit();
            return getString(MessageDialogFragment.getStatusMessageRes(this), sizeLimit);
        } else {
            return super.buildLicenseMessage(status, app);
        }
    }

    @Override
    public void onPreferencesCreated(Bundle savedInstanceState, PreferenceScreen preferenceScreen) {
        ApplicationInventory app = (ApplicationInventory) this.getApplication();

        app.getInventory();

        // Clear/reset inventory
        ((SimpleDialogPreference) preferenceScreen.findPreference("CLEAR_INVENTORY"))
                .setOnDialogClickListener(this);
        ((SimpleDialogPreference) preferenceScreen.findPreference("RESET_TABLE")).setOnDialogClickListener(this);

        // IAB
        Preference p = preferenceScreen.findPreference("IN_APP_PURCHASE");

        // Without billing support the purchase entry is removed from the GENERAL category, so the
        // click listener is set only when the entry stays.
        if (app.hasBillingSupport()) {
            p.setOnPreferenceClickListener(this);
        } else {
            // Remove...
            PreferenceCategory pc = (PreferenceCategory) preferenceScreen.findPreference("GENERAL");
            pc.removePreference(p);
        }

        p = preferenceScreen.findPreference("AUDIO_FEEDBACK");
        p.setOnPreferenceChangeListener(this);
        preferenceScreen.findPreference("CREATOR").setOnPreferenceClickListener(this);

        // Stdio
        bluetoothEnabledPref = (CheckBoxPreference) preferenceScreen.findPreference("BLUETOOTH_DEVICE_ENABLED");
        typePref = (ListPreference) preferenceScreen.findPreference(TYPE_KEY);
        if (typePref != null) {
            typePref.setOnPreferenceChangeListener(this);
            // Both the type list and the device config entry depend on BLUETOOTH_DEVICE_ENABLED,
            // so the preference framework disables them while that checkbox is unchecked.
            typePref.setDependency("BLUETOOTH_DEVICE_ENABLED");
        }
        deviceConfigPref = (DeviceConfigPreference) preferenceScreen.findPreference(KEY_PREFIX);
        if( deviceConfigPref!=null) deviceConfigPref.setDependency("BLUETOOTH_DEVICE_ENABLED");

        // Scanner
        ScannerPreferences.createWithStorage(new DefaultedPreferenceStore(this, true), true)
                .bindPreferences(preferenceScreen);

        ActivityUtil.enableHomeUp(this);
    }

    @Override
    public void onBackPressed() {
        // Leaves at once when the device is configured. Otherwise a dialog offers Configure, which
        // opens the device config preference, or Leave.
        if (this.isDeviceConfigured()) {
            super.onBackPressed();
        } else {
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            clickPreference(getDeviceConfigPref(PreferencesActivity.this));
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            // Calls the superclass directly so that leaving skips the
                            // isDeviceConfigured check.
                            PreferencesActivity.super.onBackPressed();
                            break;
                    }
                }
            };
            new AlertDialog.Builder(this).setTitle(StringIds.deviceConfigMissingTitle)
                    .setMessage(StringIds.deviceConfigMissingMessage)
                    .setPositiveButton(StringIds.buttonConfigure, listener)
                    .setNegativeButton(StringIds.buttonLeave, listener)
                    .show();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Runs before super.onCreate so the device's current type is already stored under
        // TYPE_KEY.
        saveDeviceType();

        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Closes the template controller's connection, if one was opened, after the superclass's
        // onDestroy.
        if (this.clearController != null) {
            this.clearController.closeConnection();
            this.clearController = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button switches to the items list. Any other item is left unhandled by
        // returning false.
        if (item.getItemId() == android.R.id.home) {
            ActivityUtil.switchActivity(this, ItemsListActivity.class);
            return true;
        }
        return false;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        if ("AUDIO_FEEDBACK".equals(preference.getKey())) {
            // Apply the selected audio feedback
            try {
                // The new value is cast to a set of strings. Any Throwable while applying the
                // sound settings is logged and the change is still accepted.
                SoundPlayer.getInstanceFromActivity(this).applySoundSettings((Set<String>) newValue);
            } catch (Throwable t) {
                TApplication.logException("Unexcepted error in audio feedback selection: " + newValue, t);
            }
        } else if (preference == typePref) {
            // Only an actual change of type acts. It saves a fresh DeviceSettings of the parsed
            // type as the single device, which replaces the settings of the earlier device.
            if (!typePref.getValue().equals(newValue)) {
                DataSourceType type = PreferenceLauncher.parseSourceType((String) newValue);
                DeviceSettings settings = new DeviceSettings(type);
                new DeviceStore(getApplicationContext()).saveSingleDevice(settings);
            }
        } else {
            super.onPreferenceChange(preference, newValue);
        }
        // Every branch returns true, so every change is accepted.
        return true;
    }

    @Override
    public boolean onPreferenceClick(Preference preference) {
        String key = preference.getKey();

        if ("CREATOR".equals(key)) {
            ApplicationInventory app = (ApplicationInventory) super.getApplication();
            AppPreferences prefs = app.getInventory();
            EditTextPreference p = (EditTextPreference) preference;
            // Before the creator dialog opens, its edit text is filled with the creator currently
            // stored in the inventory preferences.
            p.getEditText().setText(prefs.getCreator());
            return true;
        } else if ("IN_APP_PURCHASE".equals(key)) {
            openIabList(this);
            return true;
        }

        return super.onPreferenceClick(preference);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes the device config entry on each resume, so changes made on another screen show
        // here.
        if( deviceConfigPref!=null) deviceConfigPref.notifyChanged();
    }
}
