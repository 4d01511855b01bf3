/*
 * Reports a failed StdIO API call as one Error constant. The constant's readable text becomes the
 * exception message, and getError returns the constant so callers can branch on it.
 * DeviceErrorException wraps it and uses the constant's ordinal as part of its error number.
 */
package com.milerio.stdio.exception;

/**
 * StdIO API call exception. 
 */
public class ApiCallException extends Exception {

	public static final long serialVersionUID = 1L;

	public static enum Error {
		OK,
		SERVICE_NOT_CONNECTED,
		INVALID_HANDLE,
		DEVICE_NOT_CONFIGURED,
		DEVICE_NOT_STARTED,
		DEVICE_NOT_STOPPED,
		NO_CLIENT_CONNECTED,
		UNEXPECTED;
		
		public String toString() {
			switch (this) {
			case OK:
				return "Success.";
			case SERVICE_NOT_CONNECTED:
				return "Service not connected.";
			case INVALID_HANDLE:
				return "Invalid handle.";
			case DEVICE_NOT_CONFIGURED:
				return "Device not configured.";
			case DEVICE_NOT_STARTED:
				return "Device not started.";
			case DEVICE_NOT_STOPPED:
				return "Device not stopped.";
			case NO_CLIENT_CONNECTED:
				return "No client connected.";
			case UNEXPECTED:
				return "Unexpected error.";
			}
			
			// Reached only for a constant that has no case above; every current constant returns
			// earlier.
			return "Unknown error";
		}
	}
	
	private Error error;
	
	/**
	 * @param error
	 * 	(not <code>null</code>)
	 */
	public ApiCallException(Error error) {
		super(error.toString());
		this.error = error;
	}
    
    public Error getError() {
    	return error;    	
    }
}
