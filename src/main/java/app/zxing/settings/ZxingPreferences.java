/*
 * Defines the preference set for the ZXing camera scanner, in a group named ZXING at version 3,
 * with every key carrying the ZXING_ prefix. createDefaults builds an instance and registers each
 * scanner setting with its data type. It adds the internal camera activity's product id only when
 * the caller says an internal camera is supported. Each instance also holds the ScannerPreferences
 * object for its context, and afterImport asks that object to save all its values.
 */
package app.zxing.settings;

import android.content.Context;

import app.prefs.InvalidValueException;
import app.scanner.ScannerPreferences;
import com.google.zxing.client.android.R;
import com.milerio.android.preference.BasePreferencesFilter;

public class ZxingPreferences extends BasePreferencesFilter {

	/**
	 * The base constructor receives this key as the version key, with version number 3.
	 */
	public static final String KEY_VERSION =							prefixKey("VERSION");

	public static final String KEY_CAMERA_SCANNER =						prefixKey("CAMERA_SCANNER");
	public static final String KEY_CAMERA_SCANNER_ADVANCED = 			prefixKey("CAMERA_SCANNER_ADVANCED");
	public static final String KEY_BARCODE_1D_LIST =					prefixKey("BARCODE_1D_LIST");
	public static final String KEY_BARCODE_2D_LIST =					prefixKey("BARCODE_2D_LIST");
	public static final String KEY_DEFAULT_CHARSET = 					prefixKey("DEFAULT_CHARSET");
	public static final String KEY_REMOVE_SYMBOLOGY_ID =				prefixKey("REMOVE_SYMBOLOGY_ID");
	public static final String KEY_FLASH_ENABLED = 						prefixKey("FLASH_ENABLED");
	public static final String KEY_SILENT_SCAN =						prefixKey("SILENT_SCAN");
	public static final String KEY_INVERT_SCAN = 						prefixKey("INVERT_SCAN");
	public static final String KEY_AUTO_FOCUS_COMPATIBILITY_MODE = 		prefixKey("AUTO_FOCUS_COMPATIBILITY_MODE");
	public static final String KEY_AUTO_FOCUS_ENABLED = 				prefixKey("AUTO_FOCUS_ENABLED");
	public static final String KEY_AUTO_FOCUS_DELAY =					prefixKey("AUTO_FOCUS_DELAY");

	public static final String KEY_BATCH_ENABLED = 						prefixKey("BATCH_ENABLED");
	public static final String KEY_BATCH_PAUSE = 						prefixKey("BATCH_PAUSE");

	public ScannerPreferences delegate;

	public ZxingPreferences(Context context) {
		// Group name ZXING, the version key and version 3 go to the base filter before the scanner
		// preferences are fetched.
		super("ZXING", KEY_VERSION, 3);
		this.delegate = ScannerPreferences.getInstance(context);
	}

	public static ZxingPreferences createDefaults(Context context, boolean isSupportsInternalCamera) {

		ZxingPreferences prefs = new ZxingPreferences(context);
		// If any registration throws, the message is logged, the remaining fields are skipped, and
		// the partly filled instance is still returned.
		try {
			prefs.addField(KEY_CAMERA_SCANNER, 				DataType.DT_STRING);
			// Both barcode lists are registered as string sets.
			prefs.addField(KEY_BARCODE_1D_LIST,  			DataType.DT_STRINGSET_API_V11);
			prefs.addField(KEY_BARCODE_2D_LIST,				DataType.DT_STRINGSET_API_V11);
			prefs.addField(KEY_DEFAULT_CHARSET, 			DataType.DT_STRING);
			prefs.addField(KEY_REMOVE_SYMBOLOGY_ID,  		DataType.DT_BOOLEAN);
			prefs.addField(KEY_FLASH_ENABLED, 				DataType.DT_BOOLEAN);
			prefs.addField(KEY_SILENT_SCAN, 				DataType.DT_BOOLEAN);
			prefs.addField(KEY_INVERT_SCAN,  				DataType.DT_BOOLEAN);
			prefs.addField(KEY_AUTO_FOCUS_COMPATIBILITY_MODE,	DataType.DT_BOOLEAN);
			prefs.addField(KEY_AUTO_FOCUS_ENABLED,			DataType.DT_BOOLEAN);
			// Focus delay and batch pause are stored as long values.
			prefs.addField(KEY_AUTO_FOCUS_DELAY,			DataType.DT_LONG);

			prefs.addField(KEY_BATCH_ENABLED, 				DataType.DT_BOOLEAN);
			prefs.addField(KEY_BATCH_PAUSE, 				DataType.DT_LONG);

			if(isSupportsInternalCamera) {

				prefs.addProductId(R.xml.camera_scanner_internal_activity);

			}

		} catch (InvalidValueException x) {

			getLog().error(x.getMessage());

		}

		return prefs;

	}

	public static String prefixKey(String key) {

		// For example, prefixKey("VERSION") gives ZXING_VERSION.
		return "ZXING_" + key;

	}

	@Override
	public void afterImport() {

		// After an import, the work passes to the ScannerPreferences instance, which saves all its
		// values.
		ZxingPreferences.this.delegate.saveAll();

	}

}
