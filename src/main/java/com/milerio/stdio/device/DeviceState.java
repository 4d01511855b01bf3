package com.milerio.stdio.device;

/**
 * Enumeration of all device states
 */
public enum DeviceState {

	/** Unknown state, the device wasn't started yet */
	UNKNOWN,
	
	/** The device is disabled */
	DISABLED,
	
	/** The device stopped after an error */
	ERROR,
	
	/** The device is stopped */
	STOPPED,
	
	/** The device is starting */
	STARTING,
	
	/** The device is started */
	STARTED,
	
	/** The device is trying to reconnect */
	RECONNECTING,
	
	/** The device is stopping (transitional state between started and stopped. */
	STOPPING;
	
	/**
	 * @return <code>true</code> if the state is &gt; stopped else <code>false</code>
	 */
	public boolean isStarted() {
		// Relies on declaration order: every constant after STOPPED counts as started, including
		// STOPPING, so inserting a constant changes this result.
		return ordinal() > STOPPED.ordinal();
	}
	
	/**
	 * @return <code>true</code> if the state is stopped or error else <code>false</code>
	 */
	public boolean isStopped() {
		// ERROR counts as stopped, so a failed device reports stopped but not stopping.
		return this == STOPPED || this == ERROR;
	}
	
	/**
	 * @return <code>true</code> if the state is stopping or stopped else <code>false</code>
	 */
	public boolean isStopping() {
		return this == STOPPING || this == STOPPED;
	}

	/** @return true while the device is started */
	public boolean isActive() {
		return isStarted();
	}

	/** @return true while the device is not started */
	public boolean isIdle() {
		return !isStarted();
	}

	/** @return true while the device is stopping or stopped */
	public boolean isTerminating() {
		return isStopping();
	}
}
