package com.milerio.android.vending.billing;

import android.text.TextUtils;

import com.milerio.android.license.LicenseInfo;

import lib.license.model.LicenseData;

/**
 * The type holding all information associated to a MOAS name as the license
 * itself and its generic status.
 */
public class IabMoasItem {

	public enum LicenseType {
		NotInit, LicenseFile, ActivationFile, Manual
	}

	/**
	 * The {@link IabMoasItem} evaluated status
	 */
	public enum State {
		NotInit, CannotValidate, Validating, Invalid, NearlyExpired, Expired, Valid
	}

	/**
	 * Instantiate an empty, not initialized {@link IabMoasItem}.
	 */
	public IabMoasItem() {
		license = null;
		licenseType = LicenseType.NotInit;
		licenseKey = null;
		expiry = -1L;
		activation = null;
		ownerName = null;
		state = State.NotInit;
	}

	/**
	 * Create a {@link IabMoasItem} starting from given parameters,
	 * {@link #getState()} is already set.
	 * 
	 * @param p_License
	 *            the license for this MOAS name
	 * @param p_Activation
	 *            the information of the activation controller
	 * @param p_szName
	 *            the name stored with this MOAS item
	 * @return a {@link IabMoasItem} with given parameters, {@link #getState()}
	 *         is set.
	 */
	static IabMoasItem create(LicenseData<String> p_License, ActivationInfo p_Activation, String p_szName) {
		IabMoasItem entity_a = new IabMoasItem(p_License, p_Activation, p_szName);
		entity_a.setState(entity_a.computeState());
		return entity_a;
	}

	/**
	 * Creates an {@link IabMoasItem} from the current Activation Information
	 * 
	 * <p>
	 * {@link #isValidating()} is true for this entity
	 * </p>
	 * 
	 * @param p_Activation
	 *            the information of the activation controller
	 * 
	 * @return the corresponding {@link IabMoasItem} instance
	 */
	static IabMoasItem fromActivation(ActivationInfo p_Activation) {
		IabMoasItem entity_a = new IabMoasItem(p_Activation);
		entity_a.setState(entity_a.computeState());
		return entity_a;
	}

	/**
	 * Get the current {@link IabMoasItem} connection state from the
	 * {@link ActivationInfo}
	 * 
	 * @return the enumeration constant
	 */
	public ActivationInfo.ConnectionState getConnectionState() {
		return activation.getConnectionState();
	}

	/**
	 * Get the MOAS name activation identifier from the {@link ActivationInfo}.
	 * 
	 * @return either <code>null</code> or the activation identifier
	 */
	public String getActivationId() {
		return activation.getActivationId();
	}

	/**
	 * Get the expiry date for the current {@link IabMoasItem}'s license
	 * 
	 * @return either <code>-1</code> if there is no license, or the license
	 *         expiry date.
	 */
	public long getExpiry() {
		return expiry;
	}

	/**
	 * Get the license of the current {@link IabMoasItem}
	 * 
	 * @return either <code>null</code> or the license
	 */
	public LicenseData<String> getLicense() {
		return license;
	}

	/**
	 * Get the current {@link IabMoasItem} License type
	 * 
	 * @return the enumeration constant for the license type
	 */
	public LicenseType getLicenseType() {
		return licenseType;
	}

	/**
	 * Get the evaluated {@link State} for the current {@link IabMoasItem}
	 * 
	 * <p>
	 * While this method can be used to check the status of the current
	 * {@link IabMoasItem}, {@link #isValid()} allows to check validity in an
	 * easier way.
	 * </p>
	 * 
	 * @return the enumeration constant for the current state of the current
	 *         {@link IabMoasItem}
	 */
	public State getState() {
		return state;
	}

	/**
	 * Checks whether this {@link IabMoasItem} is valid, either a warning in
	 * case of {@link State#NearlyExpired} or not.
	 * 
	 * @return <code>true</code> whether this eMOAs is {@link State#Valid} or
	 *         {@link State#NearlyExpired}
	 */
	public boolean isValid() {
		return state == State.Valid || state == State.NearlyExpired;
	}

	/**
	 * Checks whether this {@link IabMoasItem} is in validation process, i.e.
	 * whether it is waiting to receive the license for this MOAS name
	 * 
	 * @return <code>true</code> whether this MOAs is being validated.
	 */
	public boolean isValidating() {
		return validating;
	}

	// PRIVATE SECTION

	/**
	 * Instantiate a {@link IabMoasItem} with the given parameters.
	 * 
	 * @param p_License
	 *            the license for this MOAS name
	 * @param p_Activation
	 *            the information of the activation controller
	 * @param p_szName
	 *            the name stored with this MOAS item
	 */
	private IabMoasItem(LicenseData<String> p_License, ActivationInfo p_Activation, String p_szName) {
		if (p_License == null) {
			licenseType = LicenseType.NotInit;
			licenseKey = null;
			expiry = -1L;
		} else {
			licenseType = parseLicenseType(p_License.getType());
			licenseKey = p_License.get();
			expiry = p_License.getExpiry();
		}
		license = p_License;
		activation = p_Activation;
		ownerName = p_szName;
		validating = false; // default value
	}

	/**
	 * Instantiate a {@link IabMoasItem} for activation purpose
	 * 
	 * <p>
	 * {@link #isValidating()} is true for this instance.
	 * </p>
	 * 
	 * @param p_Activation
	 *            the information of the activation controller
	 */
	private IabMoasItem(ActivationInfo p_Activation) {
		this(null, p_Activation, null); // delegate
		validating = true;
	}

	/**
	 * Creates copy of the given instance, {@link #getState()} is included.
	 * 
	 * @param ep_Other
	 *            a non-null instance the copy is started from
	 */
	IabMoasItem(IabMoasItem ep_Other) {
		license = ep_Other.license;
		licenseType = ep_Other.licenseType;
		licenseKey = ep_Other.licenseKey;
		expiry = ep_Other.expiry;
		activation = ep_Other.activation;
		ownerName = ep_Other.ownerName;
		validating = ep_Other.validating;
		state = ep_Other.state;
	}

	/**
	 * Recompute the {@link State} for this {@link IabMoasItem}
	 * 
	 * <p>
	 * The computed {@link State} is then returned so that {@link #getState()}
	 * can be set to it with {@link #setState(State)}
	 * </p>
	 * 
	 * @return the updated {@link State} of this MOAS item
	 */
	private State computeState() {
		State state_a;
		if (isValidating()) {
			state_a = State.Validating;
		} else if ( null != license && !TextUtils.isEmpty(licenseKey) // a license is present...
			|| TextUtils.isEmpty(getActivationId()) // ...or there is no activation identifier
		) {
			LicenseInfo.LicenseState licstate_a = LicenseInfo.stateOf(expiry);
			switch (licstate_a) {
				case VALID: {
					if (LicenseInfo.isExpiredWithGrace(expiry)) {
						state_a = State.NearlyExpired;
					} else {
						state_a = State.Valid;
					}
					break;
				}
				case EXPIRED:
					state_a = State.Expired;
					break;
				case VALIDATING:
					state_a = State.Validating;
					break;
				default:
					state_a = State.Invalid;
					break;
			}
		} else {
			ActivationInfo.ConnectionState cstate_a = getConnectionState();
			switch (cstate_a) {
				case RequestSent: {
					// a request is pending, the license cannot be validated yet
					state_a = State.CannotValidate;
					break;
				}
				case ResponseReceived:
				case ResponseValid:
					state_a = State.Invalid;
					break;
				case NoConnection:
				default:
					state_a = State.Invalid;
					break;
			}
		}
		return state_a;
	}

	private LicenseType parseLicenseType(int p_License_Type) {
		LicenseType type_a;
		switch (p_License_Type) {
			case 'A':
				type_a = LicenseType.ActivationFile;
				break;
			case 'M':
				type_a = LicenseType.Manual;
				break;
			case 'F':
				type_a = LicenseType.LicenseFile;
				break;

			default:
				type_a = LicenseType.NotInit;
				break;
		}
		return type_a;
	}

	/**
	 * Sets the state of this instance to the given one.
	 * 
	 * @param eNewState
	 *            the evaluated {@link State} of this MOAS item
	 */
	private void setState(State eNewState) {
		if (eNewState != state) {
			state = eNewState;
		}
	}

	/** The name stored with this MOAS item */
	private String ownerName;

	/** the current {@link LicenseType} this {@link IabMoasItem} uses */
	private LicenseType licenseType;

	/** The license expiry time instant, <code>-1</code> when there is no license */
	private long expiry;

	/** The license of this MOAS name */
	private LicenseData<String> license;

	/** The license string */
	private String licenseKey;

	/**
	 * The {@link IabMoasItem} state
	 * 
	 * @see #setState(State)
	 */
	private State state;

	/** The activation information for this MOAS name */
	private ActivationInfo activation;

	/**
	 * The flag tracking whether this item is currently being validated.
	 */
	private boolean validating;

}
