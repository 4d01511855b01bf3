package com.milerio.android.preference;

/**
 * All exceptions that occur when handling
 * {@link android.content.SharedPreferences} shall be wrapped in this exception.
 * 
 */
public class PreferenceException extends Exception {

	/** Serial version UID. */
	private static final long serialVersionUID = 1L;

	private String m_sKey;
	private String m_sValue;

	/**
	 * Constructs a new {@code Exception} with the current stack trace and the
	 * specified detail message.
	 * 
	 * @param detailMessage
	 *            the detail message for this exception.
	 */
	public PreferenceException(String detailMessage) {
		super(detailMessage);
		// The key and value are set to empty strings rather than null, so getKey() and getValue()
		// return "" for message-only exceptions.
		m_sKey = "";
		m_sValue = "";
	}

	/**
	 * Constructs a new {@code Exception} for an invalid preference value with
	 * the specified cause.
	 * 
	 * @param key
	 *            the preference key.
	 * @param value
	 *            the invalid preference value.
	 * @param cause
	 *            the cause of this exception, may be {@code null}.
	 */
	public PreferenceException(String key, String value, Throwable cause) {
		// E.g. key "k" and value "abc" give "Invalid value 'abc' for preference k". A null value
		// appears as the text "null".
		super("Invalid value '" + value + "' for preference " + key, cause);
		m_sKey = key;
		m_sValue = value;
	}

	public String getKey() {

		return m_sKey;
	}

	public String getValue() {

		return m_sValue;
	}
}
