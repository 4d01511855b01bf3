/*
 * Builds fixed preference keys by prefixing each sub key with "COMMON_" and holds them in static
 * final strings that are set once when the class loads; as a filter it registers no fields, so its
 * key set stays empty.
 */
package com.milerio.android.preference;

public class CommonKeys extends BasePreferencesFilter {
	
	/* Keys */
	
	/** 
	 * Prefixes the given sub key with the common key prefix.
	 */
	public static String commonKey(String subKey) { return "COMMON_"+subKey; }
	
	public static final String aboutKey;
	public static final String licenseKey;
	public static final String manualKey;
	public static final String newsKey;
	public static final String versionKey;
	public static final String videosKey;
	public static final String welcomeKey;
	public static final String systemIdKey;
	public static final String passwordKey;
	public static final String termsKey;
	public static final String privacyPolicyKey;
	public static final String permissionsKey;
	public static final String preferencesImportKey;
	public static final String preferencesExportKey;

	static {
		commonKey("VERSION");
		// For example, "ABOUT" becomes "COMMON_ABOUT", and versionKey below gets "COMMON_VERSION".
		aboutKey = commonKey("ABOUT");
		licenseKey = commonKey("LICENSE");
		manualKey = commonKey("MANUAL");
		newsKey = commonKey("NEWS");
		versionKey = commonKey("VERSION");
		videosKey = commonKey("VIDEOS");
		welcomeKey = commonKey("WELCOME");
		systemIdKey = commonKey("SYSTEMID");
		passwordKey = commonKey("PASSWORD");
		termsKey = commonKey("TERMS_AND_CONDITIONS");
		privacyPolicyKey = commonKey("PRIVACY_POLICY");
		permissionsKey = commonKey("PERMISSIONS");

		preferencesImportKey = commonKey("PREFERENCES_IMPORT");
		preferencesExportKey = commonKey("PREFERENCES_EXPORT");
	}

	protected CommonKeys() {
		// The unversioned base constructor sets version -1 and adds no version field; the filter
		// name is null, so messages that include the name show "null".
		super(null);
	}
}
