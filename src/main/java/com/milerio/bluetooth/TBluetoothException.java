/*
 * Checked exception for Bluetooth errors whose message names the underlying cause when there is
 * one.
 */
package com.milerio.bluetooth;

/**
 * <p/> Bluetooth specific exceptions. </p>
 */
public class TBluetoothException extends Exception {
	private static final long serialVersionUID = 1L;

	public TBluetoothException(String msg) {
		super(msg);
	}

	public TBluetoothException(String msg, Throwable cause) {
		super(msg, cause);
	}

	@Override
	public String getMessage() {
		Throwable t = super.getCause();
		// The suffix is added only when a cause exists and its message is non-null, for example
		// "open failed caused by socket closed".
		String msgCause = t != null ? t.getMessage() : null;
		return msgCause != null ? (super.getMessage() + " caused by " + msgCause) : super.getMessage();
	}
}
