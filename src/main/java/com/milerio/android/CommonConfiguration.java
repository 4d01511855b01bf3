package com.milerio.android;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.milerio.android.preference.PreferenceKeys;
import com.milerio.android.preference.PreferenceStore;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Stores a single configuration value in the preferences, optionally encoded.
 */
public class CommonConfiguration {

	/**
	 * One charset for every encoding, so equal text always yields equal stored values.
	 */
	private static final Charset charset = StandardCharsets.UTF_8;
	// ---- CLASS DATA ---------------------------------------------------------------------------

	/** Available encodes for field values. */
	public enum Encoding {
		NONE,         // no encoding (plain text)
		BASE64,       // Base64 encoding of the value
		SHA256;       // Base64 SHA-256 encoding of the value
	}

	private static CommonConfiguration instance = null;

	// ---- OBJECT DATA --------------------------------------------------------------------------

	/** Encoding for this field */
	private Encoding encoding;

	/** The preference key to access the value */
	protected String preferenceKey;

	/** The preferences **/
	protected PreferenceStore preferences;

	// ---- CONSTRUCTORS -------------------------------------------------------------------------

	/**
	 * Create a new CommonConfiguration object
	 *
	 * @param preferences
	 *            the preferences interface
	 * @param encoding
	 *            how to handle the value
	 */
	public CommonConfiguration(PreferenceStore preferences, Encoding encoding) {
		this.preferenceKey = PreferenceKeys.CONFIGURATION_VALUE;
		this.preferences = preferences;
		this.encoding = encoding;
	}

	/**
	 * Get or create a new CommonConfiguration object
	 *
	 * @param context
	 *            the context
	 * @param encoding
	 *            how to handle the value
	 */
	@SuppressWarnings("unused")
	public static CommonConfiguration getInstance(Context context, Encoding encoding) {
		// Only the first call builds the instance; later calls return it unchanged, whatever
		// encoding they pass.
		if (instance == null) {
			instance = new CommonConfiguration(context, encoding);
		}
		return instance;
	}

	// ---- PRIVATE METHODS ----------------------------------------------------------------------

	/**
	 * Encode the value
	 *
	 * @param value
	 *            the value to be stored
	 * @return the new value
	 */
	private String encode(String value) {
		// handle empty value
		if (TextUtils.isEmpty(value)) {
			// Null or empty input gives "", which storeValue turns into clear() and matchesValue
			// treats as matching only an empty stored value.
			return "";
		}

		switch (encoding) {
		// plain text
			case NONE:
				break;
			// base64 string
			case BASE64:
				// DEFAULT wraps at 76 characters and ends with a newline, which is stored with the
				// value; matchesValue encodes the same way, so comparisons still agree.
				value = Base64.encodeToString(value.getBytes(charset), Base64.DEFAULT);
				break;
			// base64 sha256 encoded string
			case SHA256:
				try {
					MessageDigest digest = MessageDigest.getInstance("SHA-256");
					byte inputBytes[] = value.getBytes(charset);
					byte[] outDigest = digest.digest(inputBytes);
					// SHA-256 yields 32 bytes, so NO_WRAP Base64 gives 44 characters. Only this
					// hash is stored, so the plain value cannot be read back and matchesValue is
					// the way to check it.
					value = Base64.encodeToString(outDigest, Base64.NO_WRAP);
				} catch (NoSuchAlgorithmException e) {
					throw new RuntimeException("Missing algorithm");
				}
				break;
			// not implement encoding
			default:
				throw new RuntimeException("Encoding not implemented");
		}

		// return value
		return value;
	}

	/**
	 * Store the value to the preference
	 *
	 * @param value
	 *            the value to be stored
	 */
	private void storeValue(String value) {
		// write new value
		if (TextUtils.isEmpty(value)) {
			clear();
		} else {
			preferences.put(preferenceKey, value);
		}
	}

	// ---- USER INTERFACE METHODS ---------------------------------------------------------------

	/**
	 * Set a new value
	 *
	 * @param value
	 *            the value to be stored
	 */
	public void setValue(String value) {
		storeValue(encode(value));
	}

	/**
	 * Get the current value.
	 *
	 * @return the value
	 */
	public String getValue() {
		// Returns the stored, encoded form, and "" when nothing was stored or after clear().
		return preferences.getString(preferenceKey, "");
	}

	/**
	 * Test if the value matches the value
	 *
	 * @param value
	 *            the value to be compared with
	 * @return true if it match
	 */
	public boolean matchesValue(String value) {
		// encode criteria value
		value = encode(value);
		String raw = getValue();

		// check for empty value
		if (TextUtils.isEmpty(value)) {
			return TextUtils.isEmpty(raw);
		}

		// direct comparison
		return value.equals(raw);
	}

	/**
	 * Create a new CommonConfiguration object
	 *
	 * @param context
	 *            the environment
	 * @param encoding
	 *            how to handle the value
	 */
	public CommonConfiguration(Context context, Encoding encoding) {
		this(new PreferenceStore(context, true), encoding);
	}

	/**
	 * Clear the value
	 */
	public void clear() {
		// Writes "" instead of removing the key; getValue reads both cases as "".
		preferences.put(preferenceKey, "");
	}

}
