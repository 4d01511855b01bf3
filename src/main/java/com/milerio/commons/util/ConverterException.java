/*
 * Checked exception for failed object conversions that keeps the value that could not be
 * converted.
 */
package com.milerio.commons.util;

/**
 * This is used to generate an exception when object conversion has failed.
 */
public class ConverterException extends Exception {
	private static final long serialVersionUID = 1L;

	private Object value;

	public ConverterException(String message, Object value) {
		super(message);

		this.value = value;
	}

	public ConverterException(String message, Object value, Throwable cause) {
		super(message, cause);

		this.value = value;
	}

	@Override()
	public String getMessage() {
		// Appends the value and its runtime class, so "Cannot convert" with 42 gives "Cannot
		// convert 42 [java.lang.Integer]"; a null value appends " null" instead.
		StringBuilder ret = new StringBuilder().append(super.getMessage());

		if (value == null)
			ret.append(" null");
		else
			ret.append(' ').append(value).append(" [").append(value.getClass().getName()).append(']');

		return ret.toString();
	}

	public Object getValue() {
		return value;
	}
}
