package com.milerio.android.vending.billing;

import android.text.TextUtils;

import com.milerio.android.license.LicenseInfo;

import licensing.LicenseResponse;

/**
 * Snapshot of the current license information.
 */
public class LicenseStatus {
	/**
	 * The raw store response; null for local and default instances.
	 */
	public final LicenseResponse<String> response;

	/**
	 * NotInit when there is no response; otherwise derived from the response's type code.
	 */
	public final LicenseValidator.LicenseSource responseType;

	public final String responseData;

	/**
	 * Expiry as reported by the response; -1 when there is no response.
	 */
	public final long validUntil;

	public final ConnectionStateProvider store;
	
	public final String signature;
	
	/**
	 * Leaves validationState unset (null); the factory methods compute and set it right after
	 * construction.
	 */
	public LicenseStatus(LicenseResponse<String> response, ConnectionStateProvider store, String signature) {
		if (response == null) {
			this.responseType = LicenseValidator.LicenseSource.NotInit;
			this.responseData = null;
			this.validUntil = -1;
		} else {
			this.responseType = LicenseValidator.licenseSourceFromCode(response.getType());
			this.responseData = response.get();
			this.validUntil = response.getValidUntil();
		}
		this.response = response;
		this.store = store;
		this.signature = signature;
		this.local = false;
	}

	/**
	 * The delegated constructor clears local, so it must be set again afterwards.
	 */
	public LicenseStatus(ConnectionStateProvider store) {
		this(null, store, null);
		this.local = true;
	}

	/**
	 * Has no store, so computeState() must not be called on this instance; the state is fixed to
	 * NotInit instead.
	 */
	public LicenseStatus() {
		this.response = null;
		this.responseType = LicenseValidator.LicenseSource.NotInit;
		this.responseData = null;
		this.validUntil = -1;
		this.store = null;
		this.signature = null;
		this.validationState = LicenseValidator.ValidationState.NotInit;
	}

	/**
	 * Copies references, so the copy shares the same response and store objects as the source.
	 */
	public LicenseStatus(LicenseStatus src) {
		this.response = src.response;
		this.responseType = src.responseType;
		this.responseData = src.responseData;
		this.validUntil = src.validUntil;
		this.store = src.store;
		this.signature = src.signature;
		this.local = src.local;
		this.validationState = src.validationState;
	}

	public static LicenseStatus createLocal(ConnectionStateProvider store) {
		LicenseStatus licStatus = new LicenseStatus(store);
		licStatus.setValidationState(licStatus.computeState());
		return licStatus;
	}

	public static LicenseStatus createFromResponse(LicenseResponse<String> response, ConnectionStateProvider store, String signature) {
		LicenseStatus licStatus = new LicenseStatus(response, store, signature);
		licStatus.setValidationState(licStatus.computeState());
		return licStatus;
	}

	/**
	 * Local instances are always Validating. Response data, or a store with an empty key, decides
	 * by expiry. Otherwise the stored connection state decides. The store is read only when the
	 * response carries no data, and then it must be non-null.
	 */
	public final LicenseValidator.ValidationState computeState() {
		LicenseValidator.ValidationState licStatus = LicenseValidator.ValidationState.NotInit;
		if (isLocal()) {
			licStatus = LicenseValidator.ValidationState.Validating;
		} else if (response != null && !TextUtils.isEmpty(responseData)
				|| TextUtils.isEmpty(getLicenseData())) {
			licStatus = LicenseValidator.toLicenseStatus(LicenseInfo.statusOf(validUntil), validUntil);
		} else {
			// A sent request without data means validation could not complete yet; any other state
			// counts as Invalid.
			switch (getStoredStatus()) {
				case RequestSent:
					licStatus = LicenseValidator.ValidationState.CannotValidate;
					break;
				case ResponseReceived:
				case ResponseValid:
				default:
					licStatus = LicenseValidator.ValidationState.Invalid;
					break;
			}
		}
		return licStatus;
	}

	public String getLicenseData() {
		return store.getPublicKey();
	}

	public ConnectionStateProvider.ConnectionState getStoredStatus() {
		return store.getConnectionState();
	}

	public long getValidUntil() {
		return validUntil;
	}

	public LicenseResponse<String> getResponse() {
		return response;
	}

	public LicenseValidator.ValidationState validationState;

	public LicenseValidator.ValidationState getValidationState() {
		return validationState;
	}

	public LicenseValidator.LicenseSource getResponseType() {
		return responseType;
	}

	/**
	 * NearlyExpired still counts as valid.
	 */
	public boolean isValid() {
		LicenseValidator.ValidationState state = getValidationState();
		return state == LicenseValidator.ValidationState.Valid || state == LicenseValidator.ValidationState.NearlyExpired;
	}
	
	public boolean local;
	/** True when the status was created without a store response. */
	public boolean isLocal() {
		return local;
	}

	public final void setValidationState(LicenseValidator.ValidationState validationState) {
		this.validationState = validationState;
	}
	
}
