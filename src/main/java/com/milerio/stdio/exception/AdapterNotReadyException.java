/*
 * Signals that an adapter is not ready; it keeps the AdapterState it was given and uses that
 * state's text as the message.
 */
package com.milerio.stdio.exception;

import com.milerio.stdio.adapter.AdapterState;

public class AdapterNotReadyException extends Exception {

	public static final long serialVersionUID = 1L;

	private AdapterState adapterState;
	
	public AdapterNotReadyException(AdapterState adapterState) {
		super(adapterState.toString());
		this.adapterState = adapterState;
	}
	
	public AdapterState getAdapterState() {
		return adapterState;
	}

}
