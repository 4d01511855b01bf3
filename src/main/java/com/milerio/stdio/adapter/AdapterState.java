package com.milerio.stdio.adapter;

public enum AdapterState {

	/** The adapter is not available on this device. */
	NOT_AVAILABLE,

	/** The state cannot be determined. */
	UNKNOWN,

	/** The adapter is disabled. */
	DISABLED,

	/** The adapter enabled and should be ready for the intended use. */
	READY,

	/** The Bluetooth device is not paired. */
	BT_DEVICE_NOT_PAIRED,

	/** The Bluetooth device was not found. */
	BT_DEVICE_NOT_FOUND;

	/**
	 * Returns a user-readable sentence rather than the constant name, so valueOf cannot parse it
	 * back.
	 */
	public String toString() {
		switch (this) {
		case BT_DEVICE_NOT_FOUND:
			return "Bluetooth device not found.";
		case BT_DEVICE_NOT_PAIRED:
			return "Bluetooth device not paired.";
		case DISABLED:
			return "Adapter disabled.";
		case NOT_AVAILABLE:
			return "Adapter not available.";
		case READY:
			return "Adapter ready.";
		case UNKNOWN:
			return "Unknown adapter state.";
		// Every constant has its own case; this branch only satisfies the compiler's return check.
		default:
			return "Unknown state";
		}
	}
}
