package com.milerio.android.preference;

import com.milerio.android.R;
import com.milerio.android.activity.CommonPreferences;

/**
 * Preference activity showing the "about" preference items to the user.
 */
public class PreferencesActivity_About extends CommonPreferences {

    /** Constructor. */
    public PreferencesActivity_About() {
        // The XML resource passed to the base class defines every item this screen shows.
        super(R.xml.preferences_about);
    }
}
