/*
 * Settings screen for the internal camera scanner: the constructor gives the base class the
 * preference layout to inflate, and once the base class reports the screen created, the scanner
 * preferences are bound to it.
 */
package com.milerio.zxing.client.android.activity;

import android.os.Bundle;
import android.preference.PreferenceScreen;

import com.google.zxing.client.android.R;
import com.milerio.android.activity.CommonPreferences;

import app.scanner.ScannerPreferences;

public class CameraScannerInternalExtendedPreferences extends
		CommonPreferences {

	/**
	 * Default constructor.
	 */
	public CameraScannerInternalExtendedPreferences() {
		super(R.xml.camera_scanner_internal_activity);
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.milerio.android.activity.CommonPreferences#onPreferencesCreated
	 * (android.os.Bundle, android.preference.PreferenceScreen)
	 */
	@Override
	public void onPreferencesCreated(Bundle savedInstanceState,
			PreferenceScreen preferenceScreen) {
		// Binding needs the screen that the base class has just created, so it happens here and
		// not in the constructor.
		ScannerPreferences.create(this, false).bindPreferences(preferenceScreen);
	}

}
