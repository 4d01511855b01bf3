package com.milerio.android;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.milerio.android.util.HashGenerator;
import com.milerio.commons.logger.LogChannel;
import com.milerio.commons.logger.LogFactory;

import java.lang.reflect.Method;
import java.security.GeneralSecurityException;

/**
 * Base class to handle device specific features.
 */
public class Device {

	/** IMEI number prefix */
	protected static final String PREFIX_IMEI = "IMEI://";

	/** Hashed IMEI prefix */
	protected static final String PREFIX_HIMEI = "HIMEI://";

	/** Android ID prefix */
	protected static final String PREFIX_ANDROID_ID = "AID://";

	/** Serial number prefix */
	protected static final String PREFIX_SERIAL = "SERIAL://";

	// ---- LOGGER -------------------------------------------------------------------------------

	/** Class logger */
	protected static LogChannel logger = LogFactory.getLogger("Device");

	// ---- OBJECT DATA --------------------------------------------------------------------------

	/** The context */
	protected Context context;

	/** Cached ANDROID id (WARNING: can be changed through a factory reset) */
	private String androidId;

	/** Cached serial number */
	private String imeiCache;

	/** Cached radio serial number */
	private String radioSerial;

	/** Cached IMEI number */
	private String serialNumber;

	/** Hashed IMEI used as unique identifier */
	private String hashedImei;

	/** Screen size */
	private int screenSize;

	// ---- CONSTRUCTORS -------------------------------------------------------------------------

	/**
	 * Construct a new Device object
	 *
	 * @param context
	 *            The context
	 */
	@SuppressWarnings("unused")
	protected Device(Context context, int flag) {
		// store context
		this.context = context;

		// reset cached values
		androidId = null;
		// imeiCache is filled by getSerialNumber from readSerial(), and serialNumber by getImei
		// from readImei().
		imeiCache = null;
		radioSerial = null;
		serialNumber = null;
		hashedImei = null;

		// compute screen size
		screenSize = computeScreenSize();
	}

	// ---- PRIVATE METHODS ----------------------------------------------------------------------

	/**
	 * Return the type of the system identifier string.
	 */
	public static SystemIdType getSystemIdType(String systemId) {
		// prevent null or empty values
		if (TextUtils.isEmpty(systemId)) {
			return SystemIdType.UNKNOWN;
		}

		// return system id string seems valid
		if (systemId.startsWith(PREFIX_HIMEI)) {
			return SystemIdType.HIMEI;
		}
		if (systemId.startsWith(PREFIX_IMEI)) {
			return SystemIdType.IMEI;
		}
		if (systemId.startsWith(PREFIX_SERIAL)) {
			return SystemIdType.SERIAL;
		}

		// unknown system id
		return SystemIdType.UNKNOWN;
	}

	/**
	 * Read the android id
	 *
	 * @return the ANDROID id ("Android Emulator" if empty)
	 */
	@SuppressLint("HardwareIds")
	private String readAndroidId() {
		// read android id
		String value = Settings.Secure.getString(context.getContentResolver(),
				Settings.Secure.ANDROID_ID);

		// use a fixed value if no ANDROID_ID is available
		if(TextUtils.isEmpty(value)){
			// Because the value is never empty after this, getAndroidId reads the setting only
			// once.
			value = "Android Emulator";
		}
		logger.debug("++ ANDROID_ID = '%s'", value);

		return value;
	}

	/**
	 * Get the android id
	 *
	 * @param withPrefix
	 *            <code>{@link #PREFIX_ANDROID_ID}</code> prefix is added if
	 *            this flag is set
	 * @return the ANDROID id
	 */
	public String getAndroidId(boolean withPrefix) {
		// compute android id
		if (TextUtils.isEmpty(androidId)) {
			androidId = readAndroidId();
		}

		// add prefix
		return withPrefix && !TextUtils.isEmpty(androidId) ? PREFIX_ANDROID_ID + androidId : androidId;
	}

	/**
	 * Read the IMEI number
	 *
	 * @return the IMEI number (<code>null</code> if not found)
	 */
	@SuppressLint({"MissingPermission", "HardwareIds"})
	protected String readImei() {
		// read IMEI
		String value = null;
		if (hasPermission(Manifest.permission.READ_PHONE_STATE)) {

			// retry up to 10 times while the IMEI is empty and no SecurityException occurred
			int loopCounter = 0;
			// Attempts run back to back with no wait. A SecurityException ends them at once, and a
			// null TelephonyManager uses all 10 passes and returns null.
			do {
				boolean exception = false;

				TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
				if (telephonyManager != null) {
					try {
						// getImei is available from API 26; getDeviceId is used below that.
						if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
							value = telephonyManager.getImei();
						} else {
							value = telephonyManager.getDeviceId();
						}
					} catch (SecurityException e) {
						Log.e("Device Factory", "Cannot read IMEI number: " + e.getLocalizedMessage(), e);
						value = null;
						exception = true;
					}
				}

				if (!TextUtils.isEmpty(value) || exception) {
					break;
				}

				loopCounter++;
			} while (loopCounter < 10);

		}
		logger.debug("++ IMEI = '%s'", value);

		return value;
	}

	/**
	 * Compute the serial number
	 *
	 * @return a {@link String} containing the serial number (null if not found)
	 */
	@SuppressLint({"HardwareIds", "MissingPermission"})
	protected String readSerial() {
		String value = null;

		// Below API 26 the ril.serialnumber property is tried before Build.SERIAL. From API 26
		// only Build.getSerial() is used, and a SecurityException leaves the value null.
		if ( Build.VERSION.SDK_INT < Build.VERSION_CODES.O ) {
			value = readSystemSerial(true);

			if (TextUtils.isEmpty(value)) {
				// fall back to the serial number provided by the Android API
				value = Build.SERIAL;
			}
		} else {

			// Android 26+ mechanism to get the hardware serial number
			try {
				value = Build.getSerial();
				// "unknown" is Build.UNKNOWN; it becomes null so getDeviceId falls back to the
				// next source.
				if ( TextUtils.equals(value,"unknown") ){
					Log.e("Device Factory", "Serial number is : " + value);
					value = null;
				}
			} catch (SecurityException e) {
				Log.e("Device Factory", "Cannot read serial number: " + e.getLocalizedMessage(), e);
			}
		}

		logger.debug("++ SERIAL = '%s'", value);

		// return serial as read UNTRIMMED (it may read empty spaces !)
		return value;
	}

	/**
	 * Compute the system serial number
	 *
	 * @param checkAndroid
	 *  		<code>true</code> to read only <code>ril.serialnumber</code>, otherwise
	 *  		<code>sys.serialnumber</code> is read if the former is empty
	 * @return a {@link String} containing the serial number (null if not found)
	 */
	protected String readSystemSerial(boolean checkAndroid) {
		String systemSerialId = null;
		Class propertiesClass;
		Method getStringProperty;
		try {
			// SystemProperties is not in the public SDK, so it is reached by reflection; any
			// failure here returns null.
			propertiesClass = Class.forName("android.os.SystemProperties");
			getStringProperty = propertiesClass.getMethod("get", String.class, String.class);
			// The method is static, so the receiver argument is ignored. The "" default makes a
			// missing property come back as "" rather than null.
			systemSerialId = (String) getStringProperty.invoke(propertiesClass, "ril.serialnumber", "");
		} catch (Exception e) {
			return systemSerialId;
		}

		try {
			if (!checkAndroid && TextUtils.isEmpty(systemSerialId)) {
				// Errors on this second lookup are ignored and the ril value is kept.
				systemSerialId = (String) getStringProperty.invoke(propertiesClass, "sys.serialnumber", "");
			}
		} catch (Exception e) { }

		return systemSerialId;
	}

	/**
	 * Detect the screen size
	 *
	 * @return detected screen size
	 */
	private int computeScreenSize() {
		int layout = context.getResources().getConfiguration().screenLayout;
		// Sizes are tested largest first because the size values share bits: LARGE is 3, which
		// also contains the bits of NORMAL (2) and SMALL (1), so testing a smaller size first
		// would misreport it. XLARGE is 4 and shares no bit with the others.
		for (int screen : new int[] { Configuration.SCREENLAYOUT_SIZE_XLARGE,
				Configuration.SCREENLAYOUT_SIZE_LARGE,
				Configuration.SCREENLAYOUT_SIZE_NORMAL, Configuration.SCREENLAYOUT_SIZE_SMALL }) {
			if ((layout & screen) == screen) {
				return screen;
			}
		}
		return Configuration.SCREENLAYOUT_SIZE_UNDEFINED;
	}

	// ---- GETTER/SETTER ------------------------------------------------------------------------

	/**
	 * Compute a new unique identifier
	 *
	 * @return the hashed imei (null if not found)
	 */
	protected String readHashedImei() {
		// return hashed imei
		String value = getImei(false);
		if (TextUtils.isEmpty(value)) {
			return null;
		}
		try {
			// The hash is trimmed. A GeneralSecurityException gives null, so getDeviceId falls
			// back to the serial.
			value = HashGenerator.getInstance().hash(value).trim();
		} catch (GeneralSecurityException e) {
			value = null;
		}
		logger.debug("++ HIMEI = '%s'", value);
		return value;
	}

	/**
	 * Get the radio serial number.
	 *
	 * @return a {@link String} containing the serial number (null if not found)
	 */
	public String getRadioSerial(boolean addPrefix) {

		// compute serial if not already done
		if (TextUtils.isEmpty(radioSerial)) {
			radioSerial = readSystemSerial(false);
		}

		// return serial number as read
		return addPrefix && !TextUtils.isEmpty(radioSerial) ? PREFIX_SERIAL + radioSerial : radioSerial;
	}

	/**
	 * @param permission
	 *            A Manifest permission string.
	 * @return <code>true</code> if the permission is granted, <code>false</code>
	 *         otherwise.
	 */
	public static boolean checkPermission(Context context,String permission) {
		return context.checkCallingOrSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
	}

	/**
	 * Get the device id: the hashed IMEI, else the serial number, else (above Android P) the
	 * Android ID.
	 *
	 * @param addPrefix
	 *            <code>true</code> to add the matching prefix
	 * @return the device id
	 */
	public String getDeviceId(boolean addPrefix) {
		// get the hashed imei
		String hashedIMEILocal = getHashedImei(addPrefix);

		// Get serial number in case hashedIMEI is empty
		if(TextUtils.isEmpty(hashedIMEILocal)){
			hashedIMEILocal = getSerialNumber(addPrefix);
		}

		// We need to check if sdk is greater than Android PI
		// and also HashedIme is still empty, if so we grab the ANDROID ID
		if (Build.VERSION.SDK_INT >  Build.VERSION_CODES.P  && TextUtils.isEmpty(hashedIMEILocal)){
			hashedIMEILocal = getAndroidId(addPrefix);
		}

		return hashedIMEILocal;
	}

	/**
	 * Check if an application holds a permission
	 *
	 * @param permission
	 *            the permission to test
	 * @return <code>true</code> if the permission is allowed, <code>false</code> otherwise
	 */
	public boolean hasPermission(String permission) {
		return checkPermission(context, permission);
	}

	/**
	 * Get the hashed IMEI
	 *
	 * @param addPrefix
	 *            <code>true</code> to add the IMEI prefix (<code>{@value #PREFIX_HIMEI}</code>)
	 * @return the hashed IMEI (<code>null</code> if missing READ_PHONE_STATE permission)
	 */
	public String getHashedImei(boolean addPrefix) {
		// read hashed imei if needed
		if (TextUtils.isEmpty(hashedImei)) {
			// A null result is not cached, so every call reads the IMEI again, with up to 10
			// attempts each time.
			hashedImei = readHashedImei();
		}

		// add prefix
		return addPrefix && !TextUtils.isEmpty(hashedImei) ? PREFIX_HIMEI + hashedImei : hashedImei;
	}

	/**
	 * Get the IMEI number
	 *
	 * @param addPrefix
	 *            <code>true</code> to add prefix (<code>{@value #PREFIX_IMEI}</code>)
	 * @return the imei
	 */
	public String getImei(boolean addPrefix) {
		// get imei if is not initialized
		if (TextUtils.isEmpty(serialNumber)) {
			// read imei
			serialNumber = readImei();
		}
		// return imei plus the prefix if necessary
		return addPrefix && !TextUtils.isEmpty(serialNumber) ? PREFIX_IMEI + serialNumber : serialNumber;
	}

	/**
	 * Get the screen size.
	 *
	 * @return the detected screen size
	 */
	public int getScreenSize() {
		return screenSize;
	}

	/**
	 * Get the serial number
	 *
	 * @param addPrefix
	 *            <code>true</code> to add prefix (<code>{@value #PREFIX_SERIAL}</code>)
	 * @return an {@link String} containing the serial
	 */
	public String getSerialNumber(boolean addPrefix) {
		if(TextUtils.isEmpty(imeiCache)) {
			imeiCache = readSerial();
		}
		// Returned untrimmed, so surrounding spaces reach the caller and the prefixed id.
		return addPrefix && !TextUtils.isEmpty(imeiCache) ? PREFIX_SERIAL + imeiCache : imeiCache ;
	}

	/**
	 * Enumeration for the different type of system id strings that can be recognized.
	 */
	public enum SystemIdType {
		UNKNOWN,
		HIMEI,
		IMEI,
		SERIAL
	}

}
