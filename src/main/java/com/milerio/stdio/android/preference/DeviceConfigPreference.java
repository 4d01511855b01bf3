/*
 * Shows a summary for the device settings stored under this preference's key and opens a
 * preference screen for them on click. Without a cached summary, each getSummary call loads the
 * settings through DeviceStore and describes them, and a missing key or an unparseable value gives
 * an empty summary. Any non-null summary set through setSummary is cached and then returned
 * without loading. A click loads the same settings, attaches them to the default shared
 * preferences and launches the editor. If loading fails, it logs an error and launches nothing.
 */
package com.milerio.stdio.android.preference;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.AttributeSet;

import com.milerio.commons.logger.LoggerFactory;

import app.stdio.config.DeviceStore;
import config.DeviceSummaries;
import app.stdio.config.PreferenceLauncher;
import stdio.device.DeviceSettings;
import device.error.FormatException;
import device.error.KeyNotFoundException;
import app.log.Logger2;
import app.prefs.DefaultedPreferenceStore;

public class DeviceConfigPreference extends Preference {

	public static final Logger2 logger = LoggerFactory.getLogger("StdIO");

	/**
	 * Holds the last non-null summary given to setSummary. While it is set, getSummary returns it
	 * and does not load from the store.
	 */
	public String cachedSummary = null;
	
	// /////////
	// CTORS //
	// /////////

	public DeviceConfigPreference(Context aContext, AttributeSet aTemplate, int aStyle) {
		super(aContext, aTemplate, aStyle);
	}
	public DeviceConfigPreference(Context aContext, AttributeSet aTemplate) {
		super(aContext, aTemplate);
	}
	public DeviceConfigPreference(Context aContext) {
		super(aContext);
	}
	@TargetApi(Build.VERSION_CODES.LOLLIPOP)	
	public DeviceConfigPreference(Context aContext, AttributeSet aTemplate, int aStyle, int aResStyle) {
		super(aContext, aTemplate, aStyle, aResStyle);
	}

    @Override
    public CharSequence getSummary() {
        CharSequence summary = "";

        if (cachedSummary != null) {
            return cachedSummary;
        }
        
		try {
			DeviceSettings settings = DeviceStore.loadDevice(new DefaultedPreferenceStore(getContext(), true), getKey());
        	summary = DeviceSummaries.describe(getContext(), settings);
			
		} catch (KeyNotFoundException e) {
			// no summary available

		} catch (FormatException e) {
			// no summary available
		}
        
        return summary;
    }
	
    @Override
    public void notifyChanged() {
        super.notifyChanged();
    }

	@Override
	public void onClick() {
		DeviceSettings settings = null;
		
		try {
			settings = DeviceStore.loadDevice(new DefaultedPreferenceStore(getContext(), true), getKey());
			
		} catch (KeyNotFoundException e) {
			logger.error(String.format("Error editing device settings (cannot find key %s)", getKey()));
			
		} catch (FormatException e) {
			logger.error(String.format("Error editing device settings (cannot parse key %s)", getKey()));
		}

		if (settings != null) {
			getPreferenceManager();
			PreferenceLauncher.attachStore(PreferenceManager.getDefaultSharedPreferences(getContext()), settings);
			// A non-persistent preference launches with an empty key instead of its own key.
			PreferenceLauncher.launchPreferences(getContext(), isPersistent() ? getKey() : "");
		}
	}
    
    @Override
    public void setSummary(final CharSequence summary) {
		super.setSummary(summary);
    	
    	// A null summary clears the cache, so the next getSummary loads from the store again.
    	if (summary == null && cachedSummary != null) {
    		cachedSummary = null;

    	} else if (summary != null && ! summary.equals(cachedSummary)) {
    		cachedSummary = summary.toString();
    	}
    }    
}
