package com.milerio.android.activity;

import res.SettingsBase;

/**
 * Specialization of CommonPreferences using the about preferences resource.
 */
public class CommonPreferences_About extends CommonPreferences {

    /**
     * Default construction simply defines the resource id.
     */
    public CommonPreferences_About() {
        // Same behaviour as CommonPreferences, using the about preferences resource.
        super(SettingsBase.PREFERENCES_ABOUT);
    }

}
