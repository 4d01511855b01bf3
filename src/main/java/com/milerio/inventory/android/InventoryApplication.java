/*
 * Sets up the inventory application's process-wide state and works out its edition and item limit
 * from a license package name. onCreate installs the one PlatformCharacteristics instance, runs
 * super.onCreate(), then migrates legacy settings. The edition is resolved lazily: getEdition
 * calls applyLicensePackage with the app's own package name on first use, and that edition then
 * drives getVersionDetail and isDemo. getSettings builds Settings once and seeds the audio
 * feedback selection from stored or default values.
 */
package com.milerio.inventory.android;

import com.milerio.android.TApplication;
import com.milerio.android.activity.WelcomeActivity;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.preference.CategoryRegistry;
import com.milerio.android.preference.MultiSelectListPreference;
import com.milerio.android.preference.PreferenceException;
import com.milerio.android.preference.PreferenceStore;
import com.milerio.inventory.android.res.R;
import com.milerio.license.LicenseManager;
import com.milerio.stdio.android.TimedLockObtainer;
import com.milerio.stdio.android.preference.SettingsMigration;
import com.milerio.stdio.datasource.DatasourceType;

import java.util.Set;

public class InventoryApplication extends TApplication {
    /**
     * Reference to application settings.
     */
    private Settings settings;

    /**
     * Stays null until applyLicensePackage runs, and getSettings checks it for null to decide
     * whether to run SettingsInjector.inject().
     */
    private Integer edition = null;
    /**
     * Starts at 100 and keeps that value only until applyLicensePackage overwrites it.
     */
    public int itemsLimit = 100;
    /**
     * Reference to license manager instance.
     */
    public LicenseManager licenseManager = new LicenseManager((byte) 0);

    @Override
    public void onCreate() {
        // Initialize platform characteristics instance
        TimedLockObtainer timedLockObtainer = new TimedLockObtainer(
                getApplicationContext());
        // The static instance may be set only once per process, so a second onCreate in the same
        // process throws here; it is installed before super.onCreate() runs.
        if (com.milerio.stdio.PlatformCharacteristics.instance != null) {
            throw new IllegalStateException(
                    "Internal Error: PlatformCharacteristics instance created more than once!");
        }
        com.milerio.stdio.PlatformCharacteristics.instance = new com.milerio.stdio.PlatformCharacteristics(
                timedLockObtainer);

        super.onCreate();

		/*
         * Legacy Settings: Try to convert only.
		 *
		 * Initialization of the new full functional settings is done when needed and settings are
		 * cached.
		 */
        SettingsMigration migration = new SettingsMigration(this);
        // Any exception from migrate, not just a checked one, falls back to defining a Bluetooth
        // client connection, so onCreate does not fail because of migration.
        try {
            // Try to migrate the settings
            migration.migrate();
        } catch (Exception e) { // everything else
            // In case of failure define at least the CURRENT connections
            migration.defineConnection(new com.milerio.stdio.device.ConnectionSettings(DatasourceType.BLUETOOTH_CLIENT));
        }
    }

    @Override
    protected final void registerPreferences(CategoryRegistry categoryRegistry) {
        // The three adds share one try, so a PreferenceException from one createCategory skips
        // every category after it and its message goes to reportError.
        try {
            // Always add the scan settings.
            categoryRegistry.add(com.milerio.zxing.client.android.preference.ScanPreferences.createCategory(this));
            // Always add the datasource settings.
            categoryRegistry.add(com.milerio.stdio.android.preference.DatasourcePreferences.createCategory());
            // Always add the inventory specific settings.
            categoryRegistry.add(com.milerio.inventory.android.preference.InventoryPreferences.createCategory());
        } catch (PreferenceException e) {
            reportError(e.getMessage());
        }
    }

    @Override
    protected final LicenseInfo createLicenseInfo() {
        return new com.milerio.inventory.android.license.InventoryLicenseInfo(this);
    }

    /**
     * Returns the application name.
     */
    @Override
    public final String getAppName() {
        return super.getString(R.string.application_name);
    }

    @Override
    public final String getVersionDetail() {
        int limit = this.itemsLimit;
        int resource;

        // Edition codes: 'B' business, 'T' test, 'U' unlimited, anything else trial
        int edFromMarket = this.getEdition();
        // For example, edition 66 selects the business detail string, while 68, which
        // applyLicensePackage sets for a null or unknown package, falls to the default trial
        // string; itemsLimit is passed as the format argument.
        switch (edFromMarket) {
            default:
                resource = R.string.messagebox_item_limit_exceed_message_trial;
                break;
            case 66:
                resource = R.string.application_version_detail_business;
                break;
            case 85:
                resource = R.string.application_version_detail_unlimited;
                break;
            case 84:
                resource = R.string.application_version_detail_test;
                break;
        }

        return super.getString(resource, limit);
    }

    @Override
    public final WelcomeActivity.WelcomeCallback createWelcomeCallback() {
        return new com.milerio.inventory.welcome.InventoryWelcomeCallback();
    }

    @Override
    public final String[] getAppPackages() {
        // An invalid license yields null, not an empty array, so callers must handle null.
        if (!this.isLicenseValid()) {
            return null;
        }

        return new String[]{"com.milerio.inventory.android.personal",
                "com.milerio.inventory.android.business"};
    }

    @Override
    public final boolean isLicenseValid() {
        // cachedLicenseValid is inherited; when it is null and licensing is unsupported, false is
        // cached and returned without calling super, and once it is non-null every call goes to
        // super.
        if (cachedLicenseValid == null && !isLicensingSupported()) {
            cachedLicenseValid = false;
            return false;
        }
        return super.isLicenseValid();
    }

    public final boolean isDemo() {
        // True only for edition 68, which applyLicensePackage assigns to a null or unrecognized
        // package name.
        return this.getEdition() == 68;
    }

    /**
     * @return Reference to application settings.
     */
    public final synchronized Settings getSettings() {
        // The method is synchronized, so concurrent first calls build Settings and the feedback
        // setup only once.
        if (this.settings == null) {
            this.settings = new Settings(this, getConfiguration().preferencesName);

            // Audio feedback needs selected settings
            if (FeedbackHelper.instance == null) {
                FeedbackHelper.instance = new FeedbackHelper(this);
            }
            FeedbackHelper feedbackHelper = FeedbackHelper.instance;
            PreferenceStore preferenceStore = this.settings.preferenceStore;
            int defaultFeedbackId = R.array.preferences_AUDIO_FEEDBACK;
            // Reads the stored AUDIO_FEEDBACK multi-select; a null result uses the default string
            // set from the array resource.
            Set<String> feedbackSet = MultiSelectListPreference.getValues(
                    preferenceStore.sharedPreferences, "AUDIO_FEEDBACK");
            // Fall back to the default selection if nothing is stored
            feedbackHelper.setFeedbackSet(feedbackSet == null
                    ? preferenceStore.defaults.getStringSet(defaultFeedbackId) : feedbackSet);
            // Injection runs only while the edition is unresolved, so calling getEdition before
            // the first getSettings skips it.
            if (this.edition == null) {
                // Required to inject the required settings.
                SettingsInjector.inject();
            }
        }

        return this.settings;
    }

    public final void applyLicensePackage(String licensePackage,
                                          boolean isInstalledPackage) {
        // The names are tested in order and the first match sets edition and limit.
        if (licensePackage != null) {
            if ("com.milerio.inventory.android.personal"
                    .equals(licensePackage)) {
                this.edition = 66;
                this.itemsLimit = super.getResources().getInteger(
                        R.integer.application_items_limit_business);
            } else if ("com.milerio.inventory.android.business"
                    .equals(licensePackage)) {
                this.edition = 85;
                this.itemsLimit = super.getResources().getInteger(
                        R.integer.application_items_limit_unlimited);
            } else if ("com.milerio.inventory.android.test"
                    .equals(licensePackage)) {
                this.edition = 84;
                this.itemsLimit = super.getResources().getInteger(
                        R.integer.application_items_limit_test);
            } else if (licensePackages[1].equals(licensePackage)) {
                this.edition = 84;
                this.itemsLimit = 40;
            } else if (licensePackages[0]
                    .equals(licensePackage)) {
                this.edition = 66;
                this.itemsLimit = 50;
            } else {
                // If there is no package installed or there is an unknown
                // package installed, then the current mode is DEMO.
                this.edition = 68;
                // An unknown package forces isInstalledPackage to true so the demo limit is
                // applied below.
                isInstalledPackage = true;
            }
        } else {
            // If there is no package installed or there is an unknown package
            // installed, then the current mode is DEMO.
            this.edition = 68;
            isInstalledPackage = true;
        }
        // When true, the demo limit replaces whatever limit a branch above set, e.g. a business
        // package name keeps edition 85 but gets the demo item limit.
        if (isInstalledPackage) {
            this.itemsLimit = super.getResources().getInteger(
                    R.integer.application_items_limit_demo);
        }
    }

    @Override
    public final int getEdition() {

        if (this.edition == null) {
            // Passing true means this first resolution from the app's own package name always ends
            // with the demo item limit, whatever edition is chosen.
            this.applyLicensePackage(super.getPackageName(), true);
        }

        return this.edition;
    }

}
