/*
 * Reads and writes barcode scanner settings held in a DefaultedPreferenceStore and keeps a
 * preference screen in step with them. bindPreferences finds each known key on the screen, shows
 * its stored value, registers this object as change listener and keeps references.
 * onPreferenceChange later enables or disables those entries as the selected scanner changes, then
 * forwards each accepted change to the optional callback. Several setters write the main key and
 * then mirror the value onto a second key set through the save methods. setup must run before any
 * scanner lookup, since the registry field starts null.
 */
package app.scanner;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.Preference.OnPreferenceChangeListener;
import android.preference.Preference.OnPreferenceClickListener;
import android.preference.PreferenceScreen;

import app.compat.CameraSupport;
import app.log.Logger2;
import app.prefs.DefaultedPreferenceStore;
import app.zxing.settings.ZxingPreferences;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.client.android.CaptureActivity;
import com.google.zxing.client.android.CapturePortraitActivity;
import com.google.zxing.client.android.R;
import com.google.zxing.client.android.camera.FrontLightMode;
import com.milerio.commons.logger.LoggerFactory;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;

public class ScannerPreferences implements OnPreferenceChangeListener {

    /**
     * Process-wide instance created lazily by getInstance; it is built without setup, so its
     * registry stays null until setup is called on it.
     */
    public static ScannerPreferences instance;

    /**
     * Only the first call's context is used; later calls return the stored instance whatever
     * context they pass.
     */
    public static ScannerPreferences getInstance(Context context) {
        if (instance == null) {
            instance = createDefault(context);
        }
        return instance;
    }

    /**
     * Builds with the default store, then runs setup on the application context; initScanners true
     * also registers the built-in scanners with the ZXing capture activities.
     */
    public static ScannerPreferences create(Context context, boolean initScanners) {
        ScannerPreferences result = createDefault(context);
        result.setup(result.appContext, initScanners);
        return result;
    }

    public static ScannerPreferences createDefault(Context context) {
        return new ScannerPreferences(context, new DefaultedPreferenceStore(context, true));
    }

    /**
     * Same as create, but reuses an existing store and takes the context from the store itself.
     */
    public static ScannerPreferences createWithStorage(DefaultedPreferenceStore settings, boolean initScanners) {
        ScannerPreferences result = createFromStorage(settings);
        result.setup(result.appContext, initScanners);
        return result;
    }

    public static ScannerPreferences createFromStorage(DefaultedPreferenceStore settings) {
        return new ScannerPreferences(settings.getContext(), settings);
    }

    public static Logger2 log = LoggerFactory.getLogger("TEC-IT ZxingPreferences");

    public Context appContext;

    public DefaultedPreferenceStore settings;

    public ScannerRegistry registry;

    public PreferenceChangeCallback callback;

    /**
     * References to the bound screen entries, kept so onPreferenceChange can enable or disable
     * them when the scanner selection changes; each is null if the screen lacks that key or
     * bindPreferences has not run.
     */
    public Preference autoFocusPref;

    public Preference autoFocusDelayPref;

    public Preference compatibilityModePref;

    public Preference formatPref1;

    public Preference formatPref2;

    public Preference flashPref;

    public Preference silentPref;

    public Preference invertPref;

    public Preference removeSymbologyIdPref;

    public Preference scannerSettingsPref;

    /**
     * True while bindPreferences runs, so the programmatic onPreferenceChange calls made during
     * binding do not pop up the external-scanner notice.
     */
    public boolean populating = false;

    /**
     * Set by bindPreferences from CameraSupport.hasCamera; when false the scanner list is disabled
     * and shows the no-scanner summary.
     */
    public boolean cameraAvailable = false;

    /**
     * Combined with cameraAvailable in bindPreferences to decide whether the scanner list can be
     * used.
     */
    public boolean scannerListEnabled = true;

    public ScannerPreferences(Context context, DefaultedPreferenceStore settings) {
        this.settings = settings;
        // Keeps the application context rather than the one passed in, so a long-lived instance
        // does not hold on to an activity; a null context leaves appContext null.
        this.appContext = context != null ? context.getApplicationContext() : null;
        this.callback = null;
        this.scannerListEnabled = true;
        this.cameraAvailable = false;
    }

    /**
     * Binds each scanner entry found on scr and skips keys the screen lacks. If the camera-scanner
     * list is present the screen counts as advanced, and most entries get a dependency on that
     * list. A dependent entry is then disabled while the list has no value.
     */
    public void bindPreferences(PreferenceScreen scr) {
        final Context context = scr.getContext();

        boolean advancedScanner;

        Preference p;

        // Raised for the whole binding so the onPreferenceChange calls below skip the
        // external-scanner dialog.
        populating = true;
        advancedScanner = scr.findPreference(ZxingPreferences.KEY_CAMERA_SCANNER) != null;

        cameraAvailable = CameraSupport.hasCamera(context);

        // prepare the auto focus preferences
        p = this.findAndHook(scr, ZxingPreferences.KEY_AUTO_FOCUS_ENABLED);
        if (p != null) {
            if (advancedScanner) {
                p.setDependency(ZxingPreferences.KEY_CAMERA_SCANNER);
            }
            // The cast assumes the screen declares this key as a CheckBoxPreference; any other
            // type throws ClassCastException, and the same holds for the checkbox, edit-text and
            // list casts further down.
            CheckBoxPreference b = (CheckBoxPreference) p;
            b.setChecked(this.isAutoFocus());
        }
        this.autoFocusPref = p;
        p = this.findAndHook(scr, ZxingPreferences.KEY_AUTO_FOCUS_DELAY);
        if (p != null) {
            if (advancedScanner) {
                p.setDependency(ZxingPreferences.KEY_CAMERA_SCANNER);
            }
            this.autoFocusDelayPref = p;
            boolean isAutoFocus = this.isAutoFocus();
            // The delay field can only be edited while auto focus is on; the auto-focus branch of
            // onPreferenceChange keeps it in sync afterwards.
            this.autoFocusDelayPref.setEnabled(isAutoFocus);
            this.autoFocusDelayPref.setSummary(context.getString(
                    R.string.zxing_preferences_auto_focus_delay_summary, this.getAutoFocusDelay()));
        }

        // Not hooked as a change listener, so edits to this entry reach neither onPreferenceChange
        // nor the callback; its value is read back through isKeepOpen.
        p = scr.findPreference(ZxingPreferences.KEY_AUTO_FOCUS_COMPATIBILITY_MODE);
        if ((p != null) && (advancedScanner)) {
            p.setDependency(ZxingPreferences.KEY_CAMERA_SCANNER);
        }
        this.compatibilityModePref = p;

        // prepare the scan batch preferences
        p = scr.findPreference(ZxingPreferences.KEY_BATCH_ENABLED);
        if (p != null) {
            if (advancedScanner) {
                p.setDependency(ZxingPreferences.KEY_CAMERA_SCANNER);
            }
            CheckBoxPreference b = (CheckBoxPreference) p;
            b.setChecked(this.isBatchEnabled());
        }
        p = this.findAndHook(scr, ZxingPreferences.KEY_BATCH_PAUSE);
        if (p != null) {
            // Batch pause always depends on the batch checkbox, even on screens without the
            // scanner list, so it is greyed out while batch scanning is off.
            p.setDependency(ZxingPreferences.KEY_BATCH_ENABLED);
            long pause = this.getBatchPause();
            EditTextPreference e = (EditTextPreference) p;
            e.setText(String.valueOf(pause));
            // Calls the change handler directly with a Long to fill in the summary; only the
            // batch-pause branch runs, and an already-set callback is notified too.
            this.onPreferenceChange(p, pause);
        }

        // prepare the barcode format list
        p = this.findAndHook(scr, ZxingPreferences.KEY_BARCODE_1D_LIST);
        if ((p != null) && advancedScanner) {
            p.setDependency(ZxingPreferences.KEY_CAMERA_SCANNER);
        }
        this.formatPref1 = p;
        p = this.findAndHook(scr, ZxingPreferences.KEY_BARCODE_2D_LIST);
        if ((p != null) && advancedScanner) {
            p.setDependency(ZxingPreferences.KEY_CAMERA_SCANNER);
        }
        this.formatPref2 = p;

        // prepare the camera flash preferences
        p = this.findAndHook(scr, ZxingPreferences.KEY_FLASH_ENABLED);
        if (p != null) {
            if (advancedScanner) {
                p.setDependency(ZxingPreferences.KEY_CAMERA_SCANNER);
            }
            CheckBoxPreference b = (CheckBoxPreference) p;
            b.setChecked(this.isFlashEnabled());
        }
        this.flashPref = p;

        p = this.findAndHook(scr, ZxingPreferences.KEY_SILENT_SCAN);
        if (p != null) {
            if (advancedScanner) {
                p.setDependency(ZxingPreferences.KEY_CAMERA_SCANNER);
            }
            CheckBoxPreference b = (CheckBoxPreference) p;
            b.setChecked(this.isSilentScan());
        }
        this.silentPref = p;

        p = this.findAndHook(scr, ZxingPreferences.KEY_INVERT_SCAN);
        if (p != null) {
            if (advancedScanner) {
                p.setDependency(ZxingPreferences.KEY_CAMERA_SCANNER);
            }
            CheckBoxPreference b = (CheckBoxPreference) p;
            b.setChecked(this.isInvertScan());
        }
        this.invertPref = p;

        p = this.findAndHook(scr, ZxingPreferences.KEY_DEFAULT_CHARSET);
        if (p != null) {
            // Looks up the stored charset among the entry values; setting charset to null on a
            // match ends the loop at that first match. No stored charset, DEFAULT (mapped to null
            // by getCharset) or no match leaves index 0, so the first entry is selected.
            CharSequence[] vals = context.getResources().getStringArray(R.array.zxing_preferences_charset_entryValues);
            String charset = this.getCharset();
            int index = 0;
            for (int i = 0; ((charset != null) && (i < vals.length)); i++) {
                if (vals[i].equals(charset)) {
                    charset = null;
                    index = i;
                }
            }
            ListPreference l = (ListPreference) p;
            l.setValueIndex(index);
            if (advancedScanner) {
                p.setDependency(ZxingPreferences.KEY_CAMERA_SCANNER);
            }
        }
        p = this.findAndHook(scr, ZxingPreferences.KEY_REMOVE_SYMBOLOGY_ID);
        if (p != null) {
            if (advancedScanner) {
                p.setDependency(ZxingPreferences.KEY_CAMERA_SCANNER);
            }
            CheckBoxPreference b = (CheckBoxPreference) p;
            b.setChecked(this.isRemoveSymbologyId());
        }
        this.removeSymbologyIdPref = p;
        p = this.findAndHook(scr, ZxingPreferences.KEY_CAMERA_SCANNER);
        ScannerDefinition si = null;
        if (p != null) {
            ListPreference list = (ListPreference) p;
            // Entries come from the registry's cached name and key arrays, so the registry must
            // have been rebuilt, by init or by the loader callback, for any scanner to appear.
            registry.populateListPreference(list);

            // getScanner falls back to the registry's first scanner when the stored key is
            // unknown, so the list shows that fallback instead of an empty selection.
            si = this.getScanner();
            String key = si != null ? si.getKey() : null;
            list.setValue(key);
            // Runs the scanner branch of onPreferenceChange with populating still true, so
            // dependent entries and the summary are set without the external-scanner dialog; a
            // null key makes that branch return false early.
            this.onPreferenceChange(p, key);
            // Without a camera the list is disabled and this summary replaces the one set inside
            // onPreferenceChange; with a camera the plain summary resource also replaces it.
            p.setEnabled(cameraAvailable && scannerListEnabled);
            if (!cameraAvailable) {
                p.setSummary(R.string.zxing_preferences_camera_scanner_summary_no_scanner);
            } else {
                p.setSummary(R.string.zxing_preferences_camera_scanner_summary);
            }
        }

        p = scr.findPreference(ZxingPreferences.KEY_CAMERA_SCANNER_ADVANCED);
        if (p != null) {
            // Opens the selected scanner's own settings screen and returns false when it has none,
            // as with external scanners; the scanner is read at click time, so it follows the
            // current selection.
            p.setOnPreferenceClickListener(new OnPreferenceClickListener() {

                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Intent i;
                    ScannerDefinition si = getScanner();
                    i = si.getSettingsIntent(context);
                    if (i != null) {
                        context.startActivity(i);
                    }
                    return i != null;
                }

            });
            p.setDependency(ZxingPreferences.KEY_CAMERA_SCANNER);
            // With checkCamera true the entry is enabled only if the scanner offers a settings
            // intent and the device has a camera; si is null here when the screen has no scanner
            // list.
            this.updatePreferenceEnabled(p, si, true);
            this.scannerSettingsPref = p;
        }

        populating = false;
    }

    public long getAutoFocusDelay() {
        // The default is taken from the ZXING_AUTO_FOCUS_DELAY integer resource passed to the
        // store.
        return settings.getLongOrDefault(ZxingPreferences.KEY_AUTO_FOCUS_DELAY, R.integer.ZXING_AUTO_FOCUS_DELAY);
    }

    /**
     * Joins the selected 1D and 2D format names into BarcodeFormat values. No selection at all
     * means every format: empty 1D and 2D sets return all enum constants, while a 2D set holding
     * only QR_CODE returns just QR_CODE. A stored name that is not a BarcodeFormat constant makes
     * valueOf throw IllegalArgumentException.
     */
    public Collection<BarcodeFormat> getBarcodeFormats() {
        List<String> formats = new ArrayList<String>();
        formats.addAll(settings.getStringSet2(ZxingPreferences.KEY_BARCODE_1D_LIST, new HashSet<String>()));
        formats.addAll(settings.getStringSet2(ZxingPreferences.KEY_BARCODE_2D_LIST, new HashSet<String>()));

        List<BarcodeFormat> formatList = new ArrayList<BarcodeFormat>();
        if (formats.size() == 0) {
            formatList = new ArrayList<BarcodeFormat>(Arrays.asList(BarcodeFormat.values()));
        } else {
            for (int i = 0; i < formats.size(); i++) {
                formatList.add(BarcodeFormat.valueOf(formats.get(i)));
            }
        }
        return formatList;
    }

    public long getBatchPause() {
        return settings.getLongOrDefault(ZxingPreferences.KEY_BATCH_PAUSE, R.integer.ZXING_BATCH_PAUSE);
    }

    public String getCharset() {
        String result;
        result = settings.getStringOrNull(ZxingPreferences.KEY_DEFAULT_CHARSET, null);

        // the virtual DEFAULT value means no explicit charset
        return (result != null) && (!result.equals(String.valueOf("DEFAULT"))) ? result : null;
    }

    /**
     * Uses the stored scanner key, with the ZXING_CAMERA_SCANNER string resource as default, and
     * resolves it through getScannerByKey.
     */
    public ScannerDefinition getScanner() {
        return this.getScannerByKey(settings.getStringOrDefault(ZxingPreferences.KEY_CAMERA_SCANNER,
                R.string.ZXING_CAMERA_SCANNER));
    }

    /**
     * Errors thrown by the lookup are logged and swallowed. A null key, an unknown key or a
     * failure all fall back to the registry default, which is null only when the registry holds no
     * scanners.
     */
    public ScannerDefinition getScannerByKey(String key) {
        ScannerDefinition si = null;
        try {
            if (key != null) {
                si = registry.findByKey(key);
            }
        } catch (Throwable th) {
            log.warnThrowable("Error while creating barcode scanner from %s", th, key);
        }
        if (si == null) {
            si = registry.getDefault();
        }
        return si;
    }

    /**
     * Only ON counts as on; every other mode yields false, and a null mode throws
     * NullPointerException from the switch.
     */
    public static boolean isFrontLightOn(FrontLightMode flm) {
        boolean result;
        switch (flm) {
            case ON:
                result = true;
                break;
            default:
                result = false;
                break;
        }
        return result;
    }

    public boolean isAutoFocus() {
        return settings.getBooleanOrNull(ZxingPreferences.KEY_AUTO_FOCUS_ENABLED, true);
    }

    public boolean isBatchEnabled() {
        return settings.getBooleanOrDefault(ZxingPreferences.KEY_BATCH_ENABLED, R.bool.ZXING_BATCH_ENABLED);
    }

    public boolean isFlashEnabled() {
        return settings.getBooleanOrDefault(ZxingPreferences.KEY_FLASH_ENABLED, R.bool.ZXING_FLASH_ENABLED);
    }

    public boolean isInvertScan() {
        return settings.getBooleanOrDefault(ZxingPreferences.KEY_INVERT_SCAN, R.bool.ZXING_INVERT_SCAN);
    }

    /**
     * Reads the auto-focus compatibility-mode entry, passing false as the default.
     */
    public boolean isKeepOpen() {
        return settings.getBoolean2(ZxingPreferences.KEY_AUTO_FOCUS_COMPATIBILITY_MODE, false);
    }

    public boolean isRemoveSymbologyId() {
        return settings.getBooleanOrDefault(ZxingPreferences.KEY_REMOVE_SYMBOLOGY_ID, R.bool.ZXING_REMOVE_SYMBOLOGY_ID);
    }

    public boolean isSilentScan() {
        return settings.getBooleanOrDefault(ZxingPreferences.KEY_SILENT_SCAN, R.bool.ZXING_SILENT_SCAN);
    }

    /**
     * Returns the entry for key, or null when the screen lacks it, and makes this object its
     * change listener so user edits arrive in onPreferenceChange.
     */
    public final Preference findAndHook(PreferenceScreen scr, String key) {
        Preference result = scr.findPreference(key);
        if (result != null) {
            result.setOnPreferenceChangeListener(this);
        }
        return result;
    }

    /**
     * Dispatches on the entry key. Returning true lets the framework store the new value and false
     * rejects it; unknown keys are accepted. Boolean entries cast newValue directly, so a
     * non-Boolean value throws ClassCastException. The auto-focus, flash, silent and invert
     * setters also mirror the value to the second key set when it changed.
     */
    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // A null preference is rejected before any key lookup.
        if (preference == null) {
            return false;
        }

        Context context = preference.getContext();
        String key = preference.getKey();

        // auto focus preferences
        if (key.equals(ZxingPreferences.KEY_AUTO_FOCUS_ENABLED)) {
            // Stores the value at once and enables or disables the delay field in step with the
            // checkbox.
            boolean b = (Boolean) newValue;

            this.setAutoFocus(b);
            if (this.autoFocusDelayPref != null) {
                this.autoFocusDelayPref.setEnabled(b);
            }
        } else if (key.equals(ZxingPreferences.KEY_AUTO_FOCUS_DELAY)) {
            // An empty delay string shows as 0 in the summary; a value that is not a String, such
            // as a number, lands in the catch and is formatted as it is.
            if (this.autoFocusDelayPref != null) {
                try {
                    String value = (String) newValue;
                    if (value.length() == 0) {
                        this.autoFocusDelayPref.setSummary(context.getString(
                                R.string.zxing_preferences_auto_focus_delay_summary, "0"));
                    } else {
                        this.autoFocusDelayPref.setSummary(context.getString(
                                R.string.zxing_preferences_auto_focus_delay_summary, newValue));
                    }
                } catch (ClassCastException cce) {
                    this.autoFocusDelayPref.setSummary(context.getString(
                            R.string.zxing_preferences_auto_focus_delay_summary, newValue));
                }
            }
        }

        // batch scan preferences
        else if (key.equals(ZxingPreferences.KEY_BATCH_PAUSE)) {
            try {
                // The summary is built from the raw value, a String from the edit field or a Long
                // when called from bindPreferences.
                preference.setSummary(context.getString(R.string.zxing_preferences_batch_pause_summary, newValue));
            } catch (ClassCastException cce) {
                preference.setSummary(context.getString(R.string.zxing_preferences_batch_pause_summary, "1000"));
            }
        }
        // Camera flash preferences
        else if (key.equals(ZxingPreferences.KEY_FLASH_ENABLED)) {
            this.setFlash((Boolean) newValue);
        }
        // Silent scan preferences
        else if (key.equals(ZxingPreferences.KEY_SILENT_SCAN)) {
            this.setSilentScan((Boolean) newValue);
        }
        // Invert scan preferences
        else if (key.equals(ZxingPreferences.KEY_INVERT_SCAN)) {
            this.setInvertScan((Boolean) newValue);
        } else if (key.equals(ZxingPreferences.KEY_REMOVE_SYMBOLOGY_ID)) {
            // Unlike the other checkboxes, this value is only stored and has no mirrored key.
            this.setRemoveSymbologyId((Boolean) newValue);
        } else if (key.equals(ZxingPreferences.KEY_CAMERA_SCANNER)) {
            ScannerDefinition si;
            boolean advanced;
            String key2;
            // The new key is matched against the registry's current list; an unknown key rejects
            // the change, leaves the dependent entries as they were and skips the callback.
            si = newValue != null ? registry.findByKey(newValue.toString()) : null;
            if (si == null) {
                // bail out
                return false;
            }
            // Any scanner that is not built in counts as external, and every tuning entry below is
            // disabled while one is selected.
            advanced = !si.isBuiltIn();

            // The notice dialog only appears for a user's choice, never during binding.
            if ((!populating) && (advanced)) {
                AlertDialog.Builder b = new AlertDialog.Builder(context);
                b.setTitle(R.string.zxing_preferences_external_scanner_selected_dialog_title);
                b.setMessage(R.string.zxing_preferences_external_scanner_selected_dialog_message);
                b.setPositiveButton(R.string.zxing_preferences_external_scanner_selected_dialog_ok, null);
                b.show();
            }
            if (this.autoFocusPref != null) {
                this.autoFocusPref.setEnabled(!advanced);
            }
            if (this.autoFocusDelayPref != null) {
                this.autoFocusDelayPref.setEnabled(!advanced);
            }
            if (this.compatibilityModePref != null) {
                this.compatibilityModePref.setEnabled(!advanced);
            }
            if (this.formatPref1 != null) {
                this.formatPref1.setEnabled(!advanced);
            }
            if (this.formatPref2 != null) {
                this.formatPref2.setEnabled(!advanced);
            }
            if (this.flashPref != null) {
                this.flashPref.setEnabled(!advanced);
            }
            if (this.silentPref != null) {
                this.silentPref.setEnabled(!advanced);
            }
            if (this.invertPref != null) {
                this.invertPref.setEnabled(!advanced);
            }
            if (this.removeSymbologyIdPref != null) {
                this.removeSymbologyIdPref.setEnabled(!advanced);
            }

            // The summary shows the scanner's display name, not its key.
            key2 = si.getName();
            preference.setSummary(context.getString(R.string.zxing_preferences_camera_scanner_summary, key2));
            // With checkCamera false only the presence of a settings intent decides whether the
            // settings entry is enabled.
            this.updatePreferenceEnabled(this.scannerSettingsPref, si, false);

        }
        // Reached for every accepted change whatever its key, including keys this method has no
        // branch for.
        if (this.callback != null) {
            this.callback.onPreferenceValueChanged(preference, newValue);
        }
        return true;
    }

    /**
     * Writes the main key and, only when setBooleanValue reports a change, mirrors it through
     * saveAutoFocus; the change flag is returned. The flash, invert and silent setters follow the
     * same pattern.
     */
    public boolean setAutoFocus(boolean enabled) {
        boolean changed = false;
        changed = (settings.setBooleanValue(ZxingPreferences.KEY_AUTO_FOCUS_ENABLED, enabled));
        if (changed) {
            this.saveAutoFocus();
        }
        return changed;
    }

    public boolean setFlash(boolean value) {
        boolean changed = false;
        changed = settings.setBooleanValue(ZxingPreferences.KEY_FLASH_ENABLED, value);
        if (changed) {
            this.saveFrontLight();
        }
        return changed;
    }

    public boolean setInvertScan(boolean value) {
        boolean changed = false;
        changed = settings.setBooleanValue(ZxingPreferences.KEY_INVERT_SCAN, value);
        if (changed) {
            this.saveInvertScan();
        }
        return changed;
    }

    /**
     * Returns the store's change flag without mirroring to a second key.
     */
    public boolean setRemoveSymbologyId(boolean value) {
        return this.settings.setBooleanValue(ZxingPreferences.KEY_REMOVE_SYMBOLOGY_ID, value);
    }

    public boolean setSilentScan(boolean value) {
        boolean changed = false;
        changed = settings.setBooleanValue(ZxingPreferences.KEY_SILENT_SCAN, value);
        if (changed) {
            this.saveBeep();
        }
        return changed;
    }

    /**
     * Copies all four mirrored values whether or not they changed; remove-symbology has no mirror
     * and is not included.
     */
    public void saveAll() {
        this.saveFrontLight();
        this.saveBeep();
        this.saveInvertScan();
        this.saveAutoFocus();
    }

    public final void saveAutoFocus() {
        settings.setBooleanValue("preferences_auto_focus", isAutoFocus());
    }

    public final void saveBeep() {
        // The beep key holds the inverse of silent scan: silent on writes false, silent off writes
        // true.
        settings.putBoolean3("preferences_play_beep", !isSilentScan());
    }

    public final void saveInvertScan() {
        settings.putBoolean3("preferences_invert_scan", isInvertScan());
        // Reads the written value back and logs it at warning level after every save.
        log.warning("***** updateInvertScan_ToZxing: %s -> %s", "preferences_invert_scan",
                settings.getBoolean2("preferences_invert_scan", false));
    }

    public void saveFrontLight() {
        // Stores the string form of FrontLightMode.ON when flash is enabled and of OFF otherwise;
        // no other mode is ever written.
        settings.setObjectValue("preferences_front_light_mode",
                (isFlashEnabled() ? FrontLightMode.ON : FrontLightMode.OFF).toString());
    }

    /**
     * Attaches the shared registry. With defaultSetup it also registers the built-in scanners,
     * using the ZXing landscape and portrait capture activities, and rebuilds the list. Calling it
     * again with true re-registers them under the same keys, replacing the earlier entries.
     */
    public final void setup(Context contex, boolean defaultSetup) {
        registry = ScannerRegistry.getInstance(contex);
        if (defaultSetup) {
            this.registry.init(contex, CaptureActivity.class,
                    com.google.zxing.client.android.CapturePortraitActivity.class);
        }
    }

    /**
     * Enables p only when si offers a settings intent and, if checkCamera is set, the device has a
     * camera; an external scanner, whose intent is null, always disables it. A null p is ignored.
     */
    public final void updatePreferenceEnabled(Preference p, ScannerDefinition si, boolean checkCamera) {
        if (p != null) {
            boolean enabled = false;
            if ((si != null) && (si.getSettingsIntent(appContext) != null)) {
                enabled = true;
            }
            if (enabled) {
                enabled = !checkCamera || CameraSupport.hasCamera(p.getContext());
            }
            p.setEnabled(enabled);
        }
    }

    /**
     * Lets a screen observe each accepted change after this class has handled it.
     */
    public interface PreferenceChangeCallback {

        void onPreferenceValueChanged(Preference p, Object newValue);

    }

}
