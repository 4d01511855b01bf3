package com.milerio.android.vending.billing;

/** Provides the connection state and the public key. */
public interface ConnectionStateProvider {

	/** State of connection */
	public enum ConnectionState {
		/** No connection is established yet */
		NoConnection,
		/** Request sent. */
		RequestSent,
		/** Response received. */
		ResponseReceived,
		/** Response is valid. */
		ResponseValid};

	/**
	 * Returns the public key.
	 *
	 * @return the public key
	 * */
	public String getPublicKey();

	/** Returns the current state of connection */
	public ConnectionState getConnectionState();
}
