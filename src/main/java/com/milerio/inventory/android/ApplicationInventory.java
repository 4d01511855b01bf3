package com.milerio.inventory.android;

import android.content.Context;
import android.os.Build;

import com.milerio.android.TApplication;
import com.milerio.android.activity.WelcomeActivity;
import com.milerio.android.license.LicenseInfo;
import com.milerio.android.permission.AskPermissionConfiguration;
import com.milerio.android.permission.PermissionType;
import com.milerio.android.preference.PreferenceManager2;

import androidx.multidex.MultiDex;
import app.datasource.DataSourceType;
import stdio.device.DeviceSettings;
import geometry.Dimensions;
import app.format.AppPreferences;
import app.format.InventoryLicense;
import app.format.SoundPlayer;
import app.permission.PermissionEntry;
import platform.AppRuntimeConfig;
import app.prefs.InvalidValueException;
import app.ids.AnimatorIds;
import app.ids.StringIds;
import core.AppRuntime;
import app.zxing.settings.ZxingPreferences;
import settings.DefaultPreferences;
import app.stdio.config.DeviceStore;
import app.stdio.config.StdioPreferences;
import app.transfer.BackupTask;

import java.util.List;

/**
 * The Application implementation.
 * 
 */
public class ApplicationInventory extends TApplication {

	/**
	 * Null means the flavor is not determined yet. getMinLicenseTier fills it lazily and
	 * ensureFlavor tests it.
	 */
	public Integer flavor = null;
	/**
	 * Holds 100 until applyPackageFlavor assigns a limit.
	 */
	public int sizeLimit = 100;

	/** Default size */
	public Dimensions defaultSize = new Dimensions(10, 20);

	/** The inventory settings {@link Object} */
	public AppPreferences inventory;



	@Override
	public String getDefaultAppName() {
		return super.getString(StringIds.appName);
	}



	@Override
	public String getCustomSettingsUrl() {
		final int sizeLimit = getSizeLimit();
		int flavor = getMinLicenseTier();

		final int res;
		// The case values match those assigned in applyPackageFlavor; the fallback flavor 68 takes
		// the default branch.
		switch (flavor) {
		case 66: // Personal
			res = StringIds.customSettingsPersonal;
			break;
		case 85: // Business
			res = StringIds.customSettingsBusiness;
			break;
		case 84: // Test
			res = StringIds.customSettingsTest;
			break;
		default: // Fallback
			res = StringIds.customSettingsDefault;
			break;
		}
		// The size limit is the format argument of the chosen string resource.
		return super.getString(res, sizeLimit);
	}



	@Override
	public void attachBaseContext(Context base) {
		super.attachBaseContext(base);
		// Below API 21 this runs right after the base context is attached, before onCreate.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
			MultiDex.install(this);
		}
	}



	@Override
	public int getMinLicenseTier() {
		if (flavor == null) {
			// Passing true makes the default limit replace any flavor-specific limit.
			applyPackageFlavor(getPackageName(), true);
		}
		// Safe to unbox: every branch of applyPackageFlavor assigns flavor.
		return flavor;
	}



	@Override
	public void initPreferences(PreferenceManager2 preferences) {
		try {
			preferences.addFilter(ZxingPreferences.createDefaults(this, false));
			preferences.addFilter(StdioPreferences.create());
			preferences.addFilter(DefaultPreferences.defaults());
		} catch (InvalidValueException e) {
			// An invalid value stops the remaining filters from being added and is only logged.
			logWarning(e.getMessage());
		}
	}



	@Override
	public WelcomeActivity.BackupTask getWelcomeScreen() {
		return new BackupTask();
	}



	@Override
	public void setPreferenceFilters(List<PermissionEntry> entries) {
		// Defaults are added only to an empty list; a non-empty list is left as is.
		if (entries.isEmpty()) {
			// Add default values
			entries.add(new PermissionEntry(PermissionType.CAMERA, true));
			entries.add(new PermissionEntry(PermissionType.WRITE_EXTERNAL_STORAGE, true));
			entries.add(new PermissionEntry(PermissionType.GET_ACCOUNTS, true));
			// Phone state permission is requested only with a manual license.
			if (hasManualLicense()) {
				entries.add(new PermissionEntry(PermissionType.READ_PHONE_STATE, true));
			}
		}
	}



	@Override
	public LicenseInfo createLicenseManager() {
		return new InventoryLicense(this);
	}



	/**
	 * Return the {@link AppPreferences}
	 * 
	 * @return the instance of the inventory {@link AppPreferences} object
	 */
	synchronized public AppPreferences getInventory() {
		// Synchronized, so concurrent callers share one instance and sound settings are applied
		// once.
		if (inventory == null) {
			inventory = new AppPreferences(this, getDeviceInfo().getBestDeviceId(false));
			SoundPlayer.getInstanceFromContext(this).applySoundSettings(inventory.getAudioFeedbackSet());
			// Validates the license only if no flavor has been determined yet.
			ensureFlavor();
		}
		return inventory;
	}



	/**
	 * Return the size limit for the current used inventory flavor
	 * 
	 * @return the size limit
	 * @see #getMinLicenseTier()
	 */
	public int getSizeLimit() {
		return sizeLimit;
	}

	/**
	 * Whether a licence result has set the flavour and its item limit.
	 */
	public boolean isLoaded() {
		return flavor != null;
	}

	/**
	 * The item limit of the flavour, shown in the item count messages.
	 */
	public long getSize() {
		return getSizeLimit();
	}



	/**
	 * Return the default size
	 * 
	 * @return an instance of {@link Dimensions} with the default size
	 */
	public Dimensions getDefaultSize() {
		return defaultSize;
	}



	@Override
	public void onCreate() {
		AppRuntime.init(new AppRuntimeConfig(getApplicationContext()));

		super.onCreate();

		AskPermissionConfiguration.create(this);

		// Load the stored device, fall back to a Bluetooth client device
		final DeviceStore store = new DeviceStore(this);
		try {
			store.loadFirstDevice();
		} catch (Exception e) {
			// Any failure while loading replaces the stored devices with a single Bluetooth client
			// device.
			store.saveSingleDevice(new DeviceSettings(DataSourceType.BLUETOOTH_CLIENT));
		}
	}



	/**
	 * Check if the application flavor in {@link #getMinLicenseTier()} is the default flavor
	 * 
	 * @return <code>true</code> if the current flavor is the default one
	 */
	public boolean isDefaultFlavor() {
		// 68 is the flavor applyPackageFlavor assigns for a null or unrecognised package.
		return getMinLicenseTier() == 68;
	}



	/**
	 * Load the flavor for the given package name
	 * 
	 * @param pckg
	 *            the package name to parse
	 * @param defaultLimit
	 *            <code>true</code> to assign the default size limit in any case
	 */
	public void applyPackageFlavor(String pckg, boolean defaultLimit) {
		// A null package is treated like an unknown one and always gets the default limit.
		if (pckg == null) {
			// Default (fallback)
			flavor = 68;
			defaultLimit = true;
		} else if ("com.milerio.inventory.android.personal".equals(pckg)) {
			// Personal
			flavor = 66;
			sizeLimit = super.getResources().getInteger(AnimatorIds.limitPersonal);
		} else if ("com.milerio.inventory.android.business".equals(pckg)) {
			// Business
			flavor = 85;
			sizeLimit = super.getResources().getInteger(AnimatorIds.limitBusiness);
		} else if ("com.milerio.inventory.android.test".equals(pckg)) {
			// Test
			flavor = 84;
			sizeLimit = super.getResources().getInteger(AnimatorIds.limitTest);
		} else if (TApplication.TEST_PRODUCT_IDS_ARRAY[1].equals(pckg)) {
			// Beta Test
			flavor = 84;
			// Beta packages use fixed limits (40 and 50) rather than resources, unless
			// defaultLimit overrides them.
			sizeLimit = 40;
		} else if (TApplication.TEST_PRODUCT_IDS_ARRAY[0].equals(pckg)) {
			// Beta Personal
			flavor = 66;
			sizeLimit = 50;
		} else {
			// Default (fallback)
			flavor = 68;
			defaultLimit = true;
		}
		if (defaultLimit) {
			// Runs after the branch, so it overrides any limit set above.
			sizeLimit = super.getResources().getInteger(AnimatorIds.limitDefault);
		}
	}



	/**
	 * Validate the license if no flavor has been determined yet
	 */
	public void ensureFlavor() {
		if (flavor == null) {
			getLicenseManager().validateLicense();
		}
	}
}
