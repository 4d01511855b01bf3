/*
 * Reports how far an activation request has got and the activation identifier it carries.
 */
package com.milerio.android.vending.billing;

public interface ActivationInfo {

	public enum ConnectionState {
		NoConnection, RequestSent, ResponseReceived, ResponseValid
	}

	public ConnectionState getConnectionState();

    public String getActivationId();

}
