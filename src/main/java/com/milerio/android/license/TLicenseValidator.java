package com.milerio.android.license;

import com.android.billingclient.api.BillingResult;
import com.milerio.android.vending.billing.BillingHelper;
import com.milerio.android.vending.billing.TIabBroadcastReceiver;
import com.milerio.commons.logger.LogChannel;
import com.milerio.commons.logger.LogFactory;

import common.license.core.License;

import java.util.ArrayList;
import java.util.List;

/**
 * TLicenseValidator
 * <p>
 * License validation using
 * <ul>
 * <li>TApplication for retrieving License Info and BillingLicense
 * <li>{@link BillingResult} for determining an error reported during initialisation of the environment
 * <li>{@link TIabBroadcastReceiver} for handling Iab events (update of BillingLicense in TApplication)
 * </ul>
 *         </p>
 */
public class TLicenseValidator implements License.ValidationListener, TIabBroadcastReceiver.IabEventListener {

	/**
	 * Observer for changes of license validation state
	 */
	public interface StateChangeListener {
		void onStateChanged();
	}

	private LogChannel logger = LogFactory.getLogger("TLicenseValidator");


	/**
	 * singleton instance
	 */
	private static TLicenseValidator instance = null;

	/**
	 * License info with billing license
	 */
	@SuppressWarnings("unused")
	private LicenseInfo licenseInfo;

	/**
	 * Flag if IAB is used for license validation
	 */
	private boolean useIab;

	/**
	 * LicenseValidatorState
	 *
	 */
	private enum TLicenseValidatorLicenseState {
		VALID, VALIDATING, EXPIRED, MISSING, UNCHECKED, ERROR
	}

	/**
	 * The current state of the license validation
	 */
	private TLicenseValidatorLicenseState state;
	/**
	 * previous license state (used for comparison)
	 */
	private TLicenseValidatorLicenseState previousState = TLicenseValidatorLicenseState.UNCHECKED;

	/**
	 * A list of all listeners that are notified whenever the state changes
	 */
	private List<StateChangeListener> listeners;

	/**
	 * Flag set once an IAB event was received
	 */
	private boolean iabEventSeen;

	/**
	 * LicenseValidator Constructor
	 */
	private TLicenseValidator(boolean useIab, LicenseInfo licenseInfo, BillingResult iabResult) {
		super();
		this.state = TLicenseValidatorLicenseState.UNCHECKED;
		this.iabEventSeen = false;

		this.useIab = useIab;
		this.licenseInfo = licenseInfo;
		listeners = new ArrayList<>();

		if (useIab) {

			/*
			 * add TIabBroadcastReceiver
			 */
			TIabBroadcastReceiver receiverIab = new TIabBroadcastReceiver(this.licenseInfo.getApplication(), this);
			logger.info("TLicenseValidator TIabBroadcastReceiver registered");
			logger.debug("-- TLicenseValidator: m_receiverIab = new TIabBroadcastReceiver");
			// From here the receiver delivers billing events to this object.
			receiverIab.register();

			/*
			 * check for error in verification of IabInfo (Iab prerequisite)
			 */
			if (iabResult != null) {
				logger.error("TLicenseValidator - iabResult from Environment = " + iabResult.getDebugMessage());
				if (!BillingHelper.isSuccessful(iabResult)) {
					onError(iabResult.getDebugMessage());
				}
			}
		}

	}

	/**
	 * LicenseValidator Constructor (Singleton)
	 * 
	 * @param useIab
	 *            <code>true</code> if IAB is used for license validation
	 * @param licenseInfo
	 *            LicenseInfo to acquire license infos from
	 * @param iabResult
	 *            error object containing possible error during initialisation in
	 *            Environment
	 * @return the singleton instance
	 */
	public static TLicenseValidator getInstance(boolean useIab, LicenseInfo licenseInfo, BillingResult iabResult) {
		// Later calls return the first instance and ignore their arguments.
		if (TLicenseValidator.instance == null) {
			TLicenseValidator.instance = new TLicenseValidator(useIab, licenseInfo, iabResult);
		}
		return TLicenseValidator.instance;
	}

	/**
	 * Gets or initiates the license state
	 * 
	 * @return the current state of LicenseValidatorState enum
	 */
	private TLicenseValidatorLicenseState currentState() {

		/*
		 * Check if license validation might be necessary
		 */
		if (state == TLicenseValidatorLicenseState.UNCHECKED) {
			logger.info("Validation started in getLicenseState (currently state: UNCHECKED license)");
			// The state stays UNCHECKED until a result arrives, so every call in that time starts
			// another validation; isAllowed can call this up to three times.
			licenseInfo.startValidation();
		}

		return state;
	}

	/**
	 * executed when state changes
	 */
	private void notifyListeners() {
		// Listeners run only when the state differs from the previous result.
		if (this.previousState != this.state) {
			for (StateChangeListener listener : listeners) {
				listener.onStateChanged();
			}
		}
	}

	public void register() {
		// Needed before onValidationResult is called; it replaces any listener previously set on
		// the LicenseInfo.
		licenseInfo.setListener(this);
	}

	// ---- TIabBroadcastReceiver METHODS ----------------------------------------------------------------------

	@Override
	public void onError(String aErrorDescription) {
		// An error is handled as an ERROR event, which marks an IAB event as seen and starts a new
		// validation.
		onIabEventReceived(TIabBroadcastReceiver.ACTION.ERROR);

		logger.error("Error during License checks: " + aErrorDescription);
	}
	// ---- RUNTIME METHODS ----------------------------------------------------------------------

	/**
	 * Checks for a usable license
	 * 
	 * @return <code>true</code>, if the license is valid, validating or not yet checked, else <code>false</code>
	 */
	public boolean isAllowed() {

		// UNCHECKED counts as allowed, so use is not blocked before the first result arrives.
		return currentState() == TLicenseValidatorLicenseState.VALIDATING
				|| currentState() == TLicenseValidatorLicenseState.VALID
				|| currentState() == TLicenseValidatorLicenseState.UNCHECKED;
	}

	/**
	 * Update current {@link TLicenseValidatorLicenseState} from {@link LicenseInfo#getLicenseState()}
	 */

	@Override
	public void onValidationResult(License<?> license, String message, Throwable exception) {

		if (!useIab) {
			if (exception == null) {
				switch (licenseInfo.getLicenseState()) {
				case VALID:
					state = TLicenseValidatorLicenseState.VALID;
					break;
				case VALIDATING:
					state = TLicenseValidatorLicenseState.VALIDATING;
					break;
				case EXPIRED:
					state = TLicenseValidatorLicenseState.EXPIRED;
					break;

				case MISSING:
					// The "error" match is case-sensitive; any other MISSING result stays MISSING.
					if (message != null && message.contains("error")) {
						state = TLicenseValidatorLicenseState.ERROR;
					} else {
						state = TLicenseValidatorLicenseState.MISSING;
					}
					break;

				default:
					state = TLicenseValidatorLicenseState.UNCHECKED;

					break;
				}
			} else {
				// Any exception reported with the result counts as ERROR, whatever the license
				// state.
				state = TLicenseValidatorLicenseState.ERROR;
			}
		} else {

			/*
			 * If no iab event was seen, it is not clear, if user wants to check the billing license validation for
			 * Action::PURCHASE_ACKNOWLEDGED, Action::PURCHASE_CONSUMED or just wants to check for the MOAS license
			 * validation
			 */
			if (iabEventSeen) {
				switch (licenseInfo.getLicenseState()) {
				case VALID:
					state = TLicenseValidatorLicenseState.VALID;
					break;
				case VALIDATING:
					state = TLicenseValidatorLicenseState.VALIDATING;
					break;
				case EXPIRED:
					state = TLicenseValidatorLicenseState.EXPIRED;
					break;

				case MISSING:
					if (message != null && message.contains("error")) {
						state = TLicenseValidatorLicenseState.ERROR;
					} else {
						state = TLicenseValidatorLicenseState.MISSING;
					}
					break;

				default:
					// With IAB an unlisted state counts as ERROR, whereas without IAB it becomes
					// UNCHECKED.
					state = TLicenseValidatorLicenseState.ERROR;
					break;
				}
			} else {
				// Results that arrive before any IAB event leave the state UNCHECKED, so isAllowed
				// stays true and the next currentState() call starts another validation.
				state = TLicenseValidatorLicenseState.UNCHECKED;
			}
		}

		logger.info("ValidationState: " + state.name());

		/*
		 * let the listeners decide what to do.
		 */
		notifyListeners();

		// Stored only after notifying, so notifyListeners compares against the state from the
		// previous result.
		previousState = state;
	}

	/**
	 * Start a new license validation on IAB events
	 */

	@Override
	public void onIabEventReceived(TIabBroadcastReceiver.ACTION action) {
		logger.debug("onIabEventReceived: Action= " + action.name());

		// set flag for receiving IabEvent
		iabEventSeen = true;

		switch (action) {

		case OWNED_ITEMS_LOADED:
		case DETAILS_LOADED:
		case PURCHASES_UPDATED:
		case PURCHASE_CONSUMED:
		case PURCHASE_ACKNOWLEDGED:
		case MOAS_LICENSE_READ:
		case ERROR:
			logger.info("Validation started after IabEvent received");

			licenseInfo.startValidation();

			break;

		default:
			break;
		}
	}

	// ---- HELPER CLASSES ----------------------------------------------------------------------
}
