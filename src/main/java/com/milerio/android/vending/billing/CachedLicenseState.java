package com.milerio.android.vending.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.milerio.android.vending.billing.MoasLicenseTask.DataSource;

import app.compat.ParseUtil;
import app.log.Logger2;
import app.prefs.DefaultedPreferenceStore;

/**
 * This class stores and retrieves settings for the cached license state.
 */
public class CachedLicenseState {

	/** Loggers */
	public static final Logger2 log = IabEnvironment.log;

	/** Cached values */
	public String systemId;
	public String licenseKey;
	public String licensee;
	public Long expirationDate;
	public String activationCode;
	public Long timestamp;
	public Long lastCheckTimestamp;
	public boolean initialized;
	public DataSource licenseDataSource;

	public final DefaultedPreferenceStore store;

	/**
	 * A null context leaves store null. readState and writeState then change only the fields and
	 * persist nothing.
	 */
	public CachedLicenseState(Context context) {
		resetFields();
		if(context == null) {
			store = null;
		} else {
			// Each package gets its own private preference file for this state.
			String sSignatureName = context.getPackageName() + ".AVB_CLS";
			SharedPreferences prefs = context.getSharedPreferences(sSignatureName, Context.MODE_PRIVATE);
			store = new DefaultedPreferenceStore(context, prefs, false);
		}
	}

	/**
	 * Sets the activation code only in the internal structure. A call to {@link #writeState()} is needed to persist this data.
	 *
	 * @param activationCode
	 */
	public void setActivationCode(String activationCode) {
		this.activationCode = activationCode;
	}

	/**
	 * Sets the last check timestamp only in the internal structure. A call to {@link #writeState()} is needed to persist this data.
	 *
	 * @param lastCheckTimestamp
	 */
	public void setLastCheckTimestamp(long lastCheckTimestamp) {
		this.lastCheckTimestamp = lastCheckTimestamp;
	}

	/**
	 * Sets the license data only in the internal structure. A call to {@link #writeState()} is needed to persist this data.
	 *
	 * @param systemId
	 * @param licenseKey
	 * @param licensee
	 * @param expirationDate
	 */
	public void setLicenseInfo(String systemId, String licenseKey, String licensee, Long expirationDate) {
		this.systemId = systemId;
		this.licenseKey = licenseKey;
		this.licensee = licensee;
		this.expirationDate = expirationDate;
	}

	/**
	 * Sets the license data source only in the internal structure. A call to {@link #writeState()} is needed to persist this data.
	 *
	 * @param source
	 */
	public void setLicenseDataSource(DataSource source) {
		licenseDataSource = source;
	}

	/**
	 * Sets the activation code to {@code null} only in the internal structure. A call to {@link #writeState()} is needed to persist this data.
	 */
	public void clearActivationCode() {
		setActivationCode(null);
	}

	/**
	 * Sets the license data to {@code null} only in the internal structure. A call to {@link #writeState()} is needed to persist this data.
	 */
	public void clearLicenseInfo() {
		setLicenseInfo(null, null, null, null);
	}

	/**
	 * Returns the activation code.
	 * @return the activation code
	 */
	public String getActivationCode() {
		return activationCode;
	}

	/**
	 * Return the expiration date.
	 * @return the expiration date
	 */
	public Long getExpirationDate() {
		return expirationDate;
	}

	/**
	 * Returns the license key.
	 * @return the license key
	 */
	public String getLicenseKey() {
		return licenseKey;
	}

	/**
	 * Returns the licensee.
	 * @return the licensee
	 */
	public String getLicensee() {
		return licensee;
	}

	/**
	 * Returns the license data source.
	 * @return the license data source
	 */
	public DataSource getLicenseDataSource() {
		return licenseDataSource;
	}

	/**
	 * Returns the system id.
	 * @return the system id
	 */
	public String getSystemId() {
		return systemId;
	}

	/**
	 * Returns the timestamp of the last check.
	 * @return the timestamp
	 */
	public Long getLastCheckTimestamp() {
		return lastCheckTimestamp;
	}

	/**
	 * Final because the constructor calls it; an override would run before the subclass had
	 * initialized its own fields.
	 */
	public final void resetFields() {
		initialized = false;
		systemId = null;
		licenseKey = null;
		licensee = null;
		expirationDate = 0L;
		activationCode = null;
		licenseDataSource = DataSource.NoData;
		timestamp = lastCheckTimestamp = -1L;
	}
	/**
	 * Reads the state from preferences.
	 */
	public void readState() {
		if(store != null) {
			// Missing keys fall back to these defaults, so a field that writeState skipped reads
			// back as null, -1 or 0.
			initialized = store.getBoolean2("init", false);
			systemId = store.getString2("si", null);
			licenseKey = store.getString2("lk", null);
			licensee = store.getString2("le", null);
			expirationDate = store.getLong2("ed", -1L);
			activationCode = store.getString2("ac", null);
			// A missing or unknown source name yields NoData.
			licenseDataSource = ParseUtil.parseEnum(DataSource.class, store.getString2("ds", null), DataSource.NoData);
			lastCheckTimestamp = store.getLong2("tscheck", 0L);
			timestamp = store.getLong2("timestamp", 0L);

			log.debug("LIC: CachedLicenseState.read: initialized='%b'", initialized);
			log.debug("LIC: CachedLicenseState.read: system id='%s'", systemId);
			// Non-empty values are masked in the log; only empty or null values are printed as
			// they are.
			log.debug("LIC: CachedLicenseState.read: license key='%s'", TextUtils.isEmpty(licenseKey) ? licenseKey : "***");
			log.debug("LIC: CachedLicenseState.read: licensee='%s'", licensee);
			log.debug("LIC: CachedLicenseState.read: expiration date='%tc'", expirationDate);
			log.debug("LIC: CachedLicenseState.read: activation code='%s'", TextUtils.isEmpty(activationCode) ? activationCode : "***");
			log.debug("LIC: CachedLicenseState.read: license data source='%s'", licenseDataSource.name());
			log.debug("LIC: CachedLicenseState.read: timestamp of last check='%tc'", lastCheckTimestamp);
			log.debug("LIC: CachedLicenseState.read: timestamp='%tc'", timestamp);
		}
	}

	/**
	 * Writes the current state of this object to preferences.
	 */
	public void writeState() {
		// initialized and timestamp change even when there is no store to write to.
		initialized = true;
		timestamp = System.currentTimeMillis();

		if(store != null) {
			// Clearing first removes keys for fields that are now null or empty. Without it,
			// values from an earlier write would survive and be read back.
			store.clearAll();
			store.putBoolean3("init", initialized);
			if(!TextUtils.isEmpty(systemId))
				store.putObject("si", systemId);
			if(!TextUtils.isEmpty(licenseKey))
				store.putObject("lk", licenseKey);
			if(!TextUtils.isEmpty(licensee))
				store.putObject("le", licensee);
			// A null or negative expiration date is not stored and reads back as -1.
			if(expirationDate != null && expirationDate >= 0)
				store.putLong2("ed", expirationDate);
			if(!TextUtils.isEmpty(activationCode))
				store.putObject("ac", activationCode);
			// The data source and both timestamps are always written, even when they still hold
			// their reset values.
			store.putObject("ds", ParseUtil.enumName(licenseDataSource));
			store.putLong2("tscheck", lastCheckTimestamp);
			store.putLong2("timestamp", timestamp);
			store.applyEdits();

			log.debug("LIC: CachedLicenseState.write: initialized='%b'", initialized);
			log.debug("LIC: CachedLicenseState.write: system id='%s'", systemId);
			log.debug("LIC: CachedLicenseState.write: license key='%s'", TextUtils.isEmpty(licenseKey) ? licenseKey : "***");
			log.debug("LIC: CachedLicenseState.write: licensee='%s'", licensee);
			log.debug("LIC: CachedLicenseState.write: expiration date='%tc'", expirationDate);
			log.debug("LIC: CachedLicenseState.write: activation code='%s'", TextUtils.isEmpty(activationCode) ? activationCode : "***");
			log.debug("LIC: CachedLicenseState.write: license data source='%s'", licenseDataSource.name());
			log.debug("LIC: CachedLicenseState.write: timestamp of last check='%tc'", lastCheckTimestamp);
			log.debug("LIC: CachedLicenseState.write: timestamp='%tc'", timestamp);
		}
	}
}
