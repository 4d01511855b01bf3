/*
 * Reports a settings value that failed validation. The message is either an Error constant's text
 * or free text.
 */
package com.milerio.stdio.exception;

/**
 * Validation exception of settings values
 */
public class InvalidSettingsFormatException extends Exception {

	public static final long serialVersionUID = 1L;

	public static enum Error {
		UNKNOWN_DEVICE_VERSION,
		UNKNOWN_DATASOURCE_VERSION,
		UNKNOWN_DATASOURCE_TYPE,
		UNKNOWN_REQUEST_METHOD,
		UNKNOWN_RESPONSE_FORMAT,
		UNKNOWN_DATA_ENCODING,
		INVALID_STRING_FORMAT,
		WRONG_OR_MISSING_DEVICE_COUNT;
		
		public String toString() {
			switch (this) {
			case UNKNOWN_DEVICE_VERSION:
				return "Unknown device version.";
			case UNKNOWN_DATASOURCE_VERSION:
				return "Unknown data source version.";
			case UNKNOWN_DATASOURCE_TYPE:
				return "Unknown data source type.";
			case UNKNOWN_REQUEST_METHOD:
				return "Unknown request method.";
			case UNKNOWN_RESPONSE_FORMAT:
				return "Unknown response format.";
			case UNKNOWN_DATA_ENCODING:
				return "Unknown data encoding.";
			case INVALID_STRING_FORMAT:
				return "Invalid string format.";
			case WRONG_OR_MISSING_DEVICE_COUNT:
				return "Wrong or missing device count.";
			}
			// Reached only for a constant that has no case above.
			return "Unknown error";
		}
	}
	
	private Error error;
	
	/**
	 * @param error
	 * 	(not <code>null</code>)
	 */
	public InvalidSettingsFormatException(Error error) {
		super(error.toString());
		this.error = error;
	}
	
	public Error getError() {
		return error;
	}

	/**
	 * @param error
	 * 	(not <code>null</code>)
	 * @param ex
	 * 	(<code>null</code> allowed)
	 */
	public InvalidSettingsFormatException(Error error, Throwable ex) {
		super(error.toString(), ex);
		this.error = error;
	}
	
	/**
	 * This constructor leaves the error field null, so getError returns null for exceptions built
	 * from a plain message; callers that switch on getError must handle that.
	 */
	public InvalidSettingsFormatException(String msg) {
		super(msg);
	}

}
