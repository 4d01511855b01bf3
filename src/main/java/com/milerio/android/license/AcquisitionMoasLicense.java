package com.milerio.android.license;

import android.content.Context;
import android.content.SharedPreferences;

import license.LicenseFile;
import license.LicenseInterface;
import validator.Validator;

/**
 * The MOAS licence key of this device: taken from the licence file when it holds one, otherwise
 * the key entered by the user, which is kept in the preferences named after the licence. The key
 * is checked by the licence interface.
 */
public class AcquisitionMoasLicense implements Validator<String>
{
	public static final String KEY = "licenseKey";

	public final SharedPreferences store;
	public final LicenseFile licenseFile;
	public final LicenseInterface license;
	/** An expiration set by hand, or null */
	public Long expirationDate;

	public AcquisitionMoasLicense(Context context, String licenseName, LicenseFile licenseFile, LicenseInterface license)
	{
		this.store = context.getSharedPreferences(licenseName, Context.MODE_PRIVATE);
		this.licenseFile = licenseFile;
		this.license = license;
		this.expirationDate = null;

		String key = null;
		if (licenseFile != null && licenseFile.hasLicenseFile())
			key = license.loadLicenseKeyFromFile(licenseFile);
		if (key == null)
			license.set(store.getString(KEY, null));
	}

	/** @return true when the licence file gave no key, so a key has to be entered */
	public boolean isActivationKeyNeeded()
	{
		return licenseFile == null || !licenseFile.isLicenseFound();
	}

	@Override
	public String get()
	{
		return license.get();
	}

	@Override
	public void set(String value)
	{
		store.edit().putString(KEY, value).commit();
		expirationDate = null;
		license.set(value);
	}

	/** Forgets the entered key */
	public void reset()
	{
		set(null);
	}

	public void setExpirationDate(long expiration)
	{
		expirationDate = expiration;
	}

	@Override
	public int getType()
	{
		return license.getType();
	}

	@Override
	public long getExpiration()
	{
		return expirationDate != null ? expirationDate : license.getExpiration();
	}

	@Override
	public boolean validate(Callback callback)
	{
		if (expirationDate != null)
		{
			callback.onResult(this, "License expiration set", null);
			return true;
		}
		return license.validate((source, message, cause) -> callback.onResult(this, message, cause));
	}

	@Override
	public void release()
	{
		license.release();
	}

	@Override
	public String toString()
	{
		return "Acquisition" + license;
	}
}
