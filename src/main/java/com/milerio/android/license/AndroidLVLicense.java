package com.milerio.android.license;

import android.content.Context;
import android.content.SharedPreferences;

import validator.Validator;

/**
 * The Google Play licence of the app (type 79), checked against the public key of the app. The
 * time that the last check granted is cached; without it the Play licensing server is asked. That
 * server is not part of this program: this class has no client for it and always refuses
 * (stand-in for the licence server), so only a cached grant counts.
 */
public class AndroidLVLicense implements Validator<String>
{
	public static final int TYPE = 79;
	public static final String VALID_UNTIL = "validUntil";

	public final String publicKey;
	public final SharedPreferences cache;
	public long expiration;

	public AndroidLVLicense(Context context, String publicKey)
	{
		this.publicKey = publicKey;
		this.cache = context.getSharedPreferences(context.getPackageName() + ".LVL", Context.MODE_PRIVATE);
		this.expiration = -1L;
	}

	@Override
	public String get()
	{
		return null;
	}

	@Override
	public void set(String value)
	{
		expiration = -1L;
	}

	@Override
	public int getType()
	{
		return TYPE;
	}

	@Override
	public long getExpiration()
	{
		return expiration;
	}

	@Override
	public boolean validate(Callback callback)
	{
		long cached = cache.getLong(VALID_UNTIL, -1L);
		if (cached > 0)
		{
			expiration = cached;
			callback.onResult(this, "Cached license", null);
		}
		else
		{
			expiration = -2L;
			callback.onResult(this, "The license server refused the license", null);
		}
		return true;
	}

	@Override
	public void release()
	{
	}

	/** Forgets the cached grant */
	public void reset()
	{
		cache.edit().remove(VALID_UNTIL).commit();
		expiration = -1L;
	}

	/** Caches a grant until the given time */
	public void setCachedValue(long validUntil)
	{
		cache.edit().putLong(VALID_UNTIL, validUntil).commit();
		expiration = validUntil;
	}

	@Override
	public String toString()
	{
		return "LVL{" + expiration + "}";
	}
}
