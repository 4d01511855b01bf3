/*
 * Keeps a few display and edit-mode settings from a DefaultedPreferenceStore in public fields and
 * refreshes them through the SharedPreferences change listener. The constructor registers the
 * listener and then calls onSharedPreferenceChanged with a null key to load every cached value at
 * once. The audio feedback set, the Bluetooth flag and the synchronization profile are not cached;
 * they are read from the store on each call. The constructor also moves a value stored under the
 * old camera scanner key to the ZxingPreferences key. The scale lives only in memory.
 */
package app.format;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Set;

import app.ids.ArrayIds;
import app.ids.PreferenceDefaults;
import app.prefs.DefaultedPreferenceStore;
import app.scanner.ScannerPreferences;
import app.zxing.settings.ZxingPreferences;

import app.sync.SynchronizeInfo;
import app.sync.SynchronizeInfoStore;

/**
 * Preferences stored for the application.
 *
 */
public class AppPreferences implements SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Backing store shared with barcodeConfig, which is built on the same instance.
     */
    public DefaultedPreferenceStore store;
    public ScannerPreferences barcodeConfig;
    /**
     * Fallback passed as the default when reading CREATOR, so creator takes this value while the
     * key is unset.
     */
    public String defaultCreator;

    /**
     * Held only in this object and never written to the store; it starts at 1.0 on each
     * construction.
     */
    public double scale;
    public String creator;
    public boolean uniqueKeyEnabled;
    public boolean detailViewMode;
    public boolean editModeAutoShow;
    public boolean editModeAutoClose, editModeAutoNew;

    public AppPreferences(Context context, String defaultCreator) {
        super();

        this.defaultCreator = defaultCreator;
        this.store = new DefaultedPreferenceStore(context, true);
        this.barcodeConfig = ScannerPreferences.createWithStorage(this.store, true);
        this.scale = 1.0;

        // Load settings and register to monitor changes
        final SharedPreferences settings = this.store.getPreferences();
        // Registered before the initial load, so later edits to any of the cached keys update the
        // fields below.
        settings.registerOnSharedPreferenceChangeListener(this);
        // A null key makes onSharedPreferenceChanged run every branch, filling all cached fields
        // from the store.
        onSharedPreferenceChanged(settings, null);

        // Migrate the camera scanner setting to its current key
        final String keyToMigrate = this.store.getStringOrNull("CAMERA_BARCODE_SCANNER", null);
        // Only runs while the old key still holds a value. The value is written to the new key
        // before the old one is removed, so it is not lost between the two calls.
        if (keyToMigrate != null) {
            this.store.setObjectValue(ZxingPreferences.KEY_CAMERA_SCANNER, keyToMigrate);
            this.store.remove2("CAMERA_BARCODE_SCANNER");
        }
    }

    public Set<String> getAudioFeedbackSet() {
        // Read from the store on every call, so this value reflects changes without going through
        // the listener.
        return this.store.getStringSetOrDefault("AUDIO_FEEDBACK", ArrayIds.AUDIO_FEEDBACK);
    }

    public ScannerPreferences getBarcodeConfig() {
        return this.barcodeConfig;
    }

    public double getScale() {
        return this.scale;
    }

    public String getCreator() {
        return this.creator;
    }

    public SynchronizeInfo getSettingsProfile() {
        // Loaded fresh from the shared preferences on each call; callers get a new object rather
        // than a cached one.
        final SynchronizeInfo profile = SynchronizeInfoStore.load(this.store.getPreferences());
        return profile;
    }

    public boolean isBluetoothDeviceEnabled() {
        return this.store.getBooleanOrDefault("BLUETOOTH_DEVICE_ENABLED", PreferenceDefaults.BLUETOOTH_DEVICE_ENABLED);
    }

    public boolean isEditModeAutoClose() {
        return this.editModeAutoClose;
    }

    public boolean isEditModeAutoNew() {
        return this.editModeAutoNew;
    }

    public boolean isEditModeAutoShow() {
        return this.editModeAutoShow;
    }

    public boolean isDetailViewMode() {
        return this.detailViewMode;
    }

    public boolean isUniqueKeyEnabled() {
        return this.uniqueKeyEnabled;
    }

    public boolean saveProfile(SynchronizeInfo profile) {
        final SharedPreferences settings = this.store.getPreferences();
        return SynchronizeInfoStore.save(settings, profile);
    }

    public void setScale(double value) {
        this.scale = value;
    }

    @SuppressWarnings("nls")
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // Each block refreshes one cached field. For a specific key, only the matching block runs
        // and then returns. With a null key, every block runs in turn. A key that matches no block
        // leaves all fields as they are.
        if (key == null || key.equals("UNIQUE_KEY")) {
            this.uniqueKeyEnabled = this.store.getBooleanOrDefault("UNIQUE_KEY", PreferenceDefaults.UNIQUE_KEY);
            if (key != null) return;
        }
        if (key == null || key.equals("DETAIL_VIEW_MODE")) {
            this.detailViewMode = this.store.getBooleanOrDefault("DETAIL_VIEW_MODE", PreferenceDefaults.DETAIL_VIEW_MODE);
            if (key != null) return;
        }
        if (key == null || key.equals("EDIT_MODE_AUTO_SHOW")) {
            this.editModeAutoShow = this.store.getBooleanOrDefault("EDIT_MODE_AUTO_SHOW", PreferenceDefaults.EDIT_MODE_AUTO_SHOW);
            if (key != null) return;
        }
        if (key == null || key.equals("EDIT_MODE_AUTO_CLOSE")) {
            this.editModeAutoClose = this.store.getBooleanOrDefault("EDIT_MODE_AUTO_CLOSE", PreferenceDefaults.EDIT_MODE_AUTO_CLOSE);
            if (key != null) return;
        }
        if (key == null || key.equals("EDIT_MODE_AUTO_NEW")) {
            this.editModeAutoNew = this.store.getBooleanOrDefault("EDIT_MODE_AUTO_NEW", PreferenceDefaults.EDIT_MODE_AUTO_NEW);
            if (key != null) return;
        }
        if (key == null || key.equals("CREATOR")) {
            // The second argument is the default, so an unset CREATOR falls back to
            // defaultCreator.
            this.creator = this.store.getStringOrNull("CREATOR", this.defaultCreator);
            if (key != null) return;
        }
    }

}
