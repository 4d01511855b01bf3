package com.milerio.android.preference;

import android.os.Bundle;

import app.log.Logger2;

import com.milerio.android.TApplication;
import com.milerio.android.configuration.AppConfigManager;
import com.milerio.android.configuration.FeedbackSender;
import com.milerio.android.configuration.TAppConfigCallback;
import com.milerio.android.configuration.TAppConfigCallback.ConfigChangeListener;
import com.milerio.commons.logger.LoggerFactory;

/**
 * The 'main operator' for the preferences of the application. 
 * Coordinates the {@link Preference Preferences} of the application and
 * delegates loading and storing of information to the different
 * components supporting the user.
 * <br>
 * There are several "layers" of preference values used by the applications:
 * <ul>
 * <li>Default preference values, see {@code preferences/app_preferences.xml} and related Preferences files.</li>
 * <li>Preference values from <b>AppConfig / Managed Configuration</b>, used to configure the app automatically in closed environments.</li>
 * <li>User layer - preferences as modified by a user.</li>
 * <li>Config Item import - required for backwards compatibility of a hand-made config item.</li>
 * </ul>
 */
public class PreferencesManager implements ConfigChangeListener {

	/** Logger for this class */
	public static final Logger2 log = LoggerFactory.getLogger("ACME " + PreferencesManager.class.getSimpleName());
	
	/* Constants */
	
	private static final String KEY_PREFS_XML_RESTR = "preferencesXml";
	
	/* Status */
	private static final String FEEDBACK_EXTRA_STATUS_KEY = "milerio.settings";
	
	public enum ImportStatus {
		NOT_INIT(null),
		ERR_INTERNAL("Internal error: %s"),
		ERR_LOAD_FAILED("Settings import failed: %s"),
		OK("Settings imported successfully.")
		;
		
		public final String message;
		public final boolean hasPlaceholder;

		private ImportStatus(String message) {
			this.message = message;
			// True for ERR_INTERNAL and ERR_LOAD_FAILED. NOT_INIT has no message and reports
			// false.
			this.hasPlaceholder = (message != null && message.contains("%s"));
		}

		public final String getMessage() { return this.message; }
		public final boolean hasFormatPlaceholder() { return this.hasPlaceholder; }
		
		public static boolean isFormatted(ImportStatus status) { return status.hasFormatPlaceholder(); }
		public static String messageOf(ImportStatus status) { return status.getMessage(); }
	}

	public enum Severity {
		INFO,
		ERROR;
		
		public static Severity getDefault() { return INFO; }
	}
	
	/* Singleton */
	
	public static PreferencesManager instance = null;

	/* Fields */
	
	public final TApplication application;
	public final AppConfigManager configManager;
    public final TAppConfigCallback configCallback;
    public final FeedbackSender settingsStore;

    public ImportStatus importStatus;
    public String statusMessage;

    public String preferencesXml;
    public Severity statusLevel;
    
	/* Static methods */
    
	public static PreferencesManager getInstance(TApplication app) {
		// The first application passed creates the instance; later arguments are ignored.
		if (instance == null) {
			instance = new PreferencesManager(app);
		}
		
		return instance;
	}
	
	/* Methods */
	
	public PreferencesManager(TApplication app) {
		super();
		this.application = app;
        this.configManager = AppConfigManager.getInstance(app);

        this.settingsStore = this.configManager.createFeedbackSender();
        
		this.importStatus = ImportStatus.NOT_INIT;
		this.statusMessage = null;
		this.preferencesXml = null;
        this.statusLevel = Severity.getDefault();
		
        this.configCallback = this.configManager.createCallback(this);
        // Registered during construction, so restriction changes reach this object from then on.
        this.configCallback.register();
	}

	/**
	 * Implementation of ConfigChangeListener Interface.
	 * 
	 * @see com.milerio.android.configuration.TAppConfigCallback.ConfigChangeListener#onRestrictionsChanged()
	 */
	@Override
	public void onRestrictionsChanged() {
		log.debug("onAppConfigChanged()");

		// setup new settings
		this.application.setupPreferences();		
	}

	/** @return {@link #statusLevel} */
	public final Severity getStatusLevel() {
		return this.statusLevel;
	}

	public final boolean hasPendingImport() {
		return this.configManager.isConfigReady() && this.preferencesXml != null;
	}

	public void reset() {
		// need to unregister and reload
		// to ensure value reloading
		this.configCallback.unregister();
		this.configManager.loadRestrictions();
		
		// preferencesXml is only overwritten when the restrictions contain the bundle. Otherwise
		// an earlier, untaken value stays pending.
		if (this.configManager.isConfigReady()) {
			// App Config support available

			if (this.configManager.hasRestrictions()) {
				Bundle paramsBundle = this.configManager.getRestrictions().getBundle(FEEDBACK_EXTRA_STATUS_KEY);
				
				if (paramsBundle != null) {
					this.readPreferencesXml(paramsBundle);
				}
			}
		}
		
		// reset the status
		this.importStatus = ImportStatus.NOT_INIT;
		this.statusMessage = null;
		
		// register to eventually occurring updates of restrictions
		this.configCallback.register();
	}
	
	/** Reads all keys relevant to the preferences handling. */ 
	public final void readPreferencesXml(Bundle paramsBundle) {
		String strVar = paramsBundle.getString(KEY_PREFS_XML_RESTR);
		// A whitespace-only value becomes "" rather than null, so hasPendingImport still returns
		// true.
		this.preferencesXml = strVar != null ? strVar.trim() : strVar;
	}
	
	/**
	 * Writes the status value found in the object to the configuration.
	 */
	public void saveStatus() {
		
		// skip not yet initialized stores
		if (this.importStatus != ImportStatus.NOT_INIT) {
			// write data fields to config manager
			if (ImportStatus.isFormatted(this.importStatus)) {
				// A null statusMessage is formatted as the text "null".
				this.settingsStore.addSimpleFeedback(FEEDBACK_EXTRA_STATUS_KEY, String.format(ImportStatus.messageOf(this.importStatus),this.statusMessage));
			} else {
				this.settingsStore.addSimpleFeedback(FEEDBACK_EXTRA_STATUS_KEY, ImportStatus.messageOf(this.importStatus));
			}
			
			// write the actual states back
			this.settingsStore.sendFeedbacks();
			// Cleared after sending so the next save does not resend this feedback. importStatus
			// itself is kept, so a second saveStatus sends the same status again.
			this.settingsStore.clearFeedbacks();
		}
	}

	/** 
	 * Stores status and message in the object,
	 * unless a status was already set.
	 */
	public void setStatus(ImportStatus status, String statusMessage) {
		// only update response field when no preceding status was set
		if (this.importStatus == ImportStatus.NOT_INIT) {
			// The first status after reset wins; later calls are ignored until reset().
			this.importStatus = status;
			this.statusMessage = statusMessage;
		}
	}
	
	public String takePreferencesXml() {
		String value = this.preferencesXml;
		// Cleared on take, so each XML is handed out once and hasPendingImport becomes false.
		this.preferencesXml = null;
		
		return value;
	}
}
