/*
 * Holds one snapshot of license information built from a validator response and a connection-state
 * store, and computes a validation state from them. The factory methods construct the object and
 * then store the result of computeState; the plain constructors leave validationState unset,
 * except the no-argument one, which sets it to NotInit. Only validationState and local can change
 * after construction. isValid reads the stored state and does not recompute it.
 */
package com.milerio.android.vending.billing;

import android.text.TextUtils;

import com.milerio.android.license.LicenseInfo;

import validator.Validator;

/**
 * Snapshot of the current license information.
 */
public class LicenseStatus {
	public final Validator<String> response;

	public final LicenseUtils.LicenseSource responseType;

	public final String responseData;

	public final long validUntil;

	public final ConnectionStateProvider store;
	
	public final String signature;
	
	public LicenseStatus(Validator<String> response, ConnectionStateProvider store, String signature) {
		if (response == null) {
			this.responseType = LicenseUtils.LicenseSource.NotInit;
			this.responseData = null;
			// With no response there is no expiry, so -1 marks an unset expiry time.
			this.validUntil = -1;
		} else {
			this.responseType = LicenseUtils.licenseSourceFromCode(response.getType());
			this.responseData = response.get();
			this.validUntil = response.getExpiration();
		}
		this.response = response;
		this.store = store;
		this.signature = signature;
		this.local = false;
	}

	public LicenseStatus(ConnectionStateProvider store) {
		this(null, store, null);
		// The delegated constructor sets local to false, so it must be overwritten here, after the
		// this(...) call.
		this.local = true;
	}

	/**
	 * Builds an empty status with no store: local keeps its default false and the state is fixed
	 * to NotInit. Calling computeState on it would reach the store.
	 */
	public LicenseStatus() {
		this.response = null;
		this.responseType = LicenseUtils.LicenseSource.NotInit;
		this.responseData = null;
		this.validUntil = -1;
		this.store = null;
		this.signature = null;
		this.validationState = LicenseUtils.LicenseStatus.NotInit;
	}

	/**
	 * Copies every field, including the mutable local flag and state; response and store are
	 * shared references, not copies.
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

	/**
	 * Without this call the new object's validationState would stay null.
	 */
	public static LicenseStatus createLocal(ConnectionStateProvider store) {
		LicenseStatus licStatus = new LicenseStatus(store);
		licStatus.setValidationState(licStatus.computeState());
		return licStatus;
	}

	public static LicenseStatus createFromResponse(Validator<String> response, ConnectionStateProvider store, String signature) {
		LicenseStatus licStatus = new LicenseStatus(response, store, signature);
		licStatus.setValidationState(licStatus.computeState());
		return licStatus;
	}

	public final LicenseUtils.LicenseStatus computeState() {
		LicenseUtils.LicenseStatus licStatus = LicenseUtils.LicenseStatus.NotInit;
		if (isLocal()) {
			licStatus = LicenseUtils.LicenseStatus.Validating;
		} else if (response != null && !TextUtils.isEmpty(responseData)
				|| TextUtils.isEmpty(getLicenseData())) {
			// Reached when the response carries non-empty data, or when the store's public key is
			// empty (&& binds tighter than ||); the state then depends only on the expiry time.
			licStatus = LicenseUtils.toLicenseStatus(LicenseInfo.statusOf(validUntil), validUntil);
		} else {
			// With no usable response, a stored RequestSent gives CannotValidate; every other
			// stored state gives Invalid.
			switch (getStoredStatus()) {
				case RequestSent:
					licStatus = LicenseUtils.LicenseStatus.CannotValidate;
					break;
				case ResponseReceived:
				case ResponseValid:
				default:
					licStatus = LicenseUtils.LicenseStatus.Invalid;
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

	public Validator<String> getResponse() {
		return response;
	}

	public LicenseUtils.LicenseStatus validationState;

	public LicenseUtils.LicenseStatus getValidationState() {
		return validationState;
	}

	public LicenseUtils.LicenseSource getResponseType() {
		return responseType;
	}

	/**
	 * NearlyExpired still counts as valid.
	 */
	public boolean isValid() {
		LicenseUtils.LicenseStatus state = getValidationState();
		return state == LicenseUtils.LicenseStatus.Valid || state == LicenseUtils.LicenseStatus.NearlyExpired;
	}
	
	public boolean local;
	/** True when the status was created without a store response. */
	public boolean isLocal() {
		return local;
	}

	public final void setValidationState(LicenseUtils.LicenseStatus validationState) {
		this.validationState = validationState;
	}
	
}
