/*
 * Checked exception for in-app billing errors whose message adds the cause's message after a blank
 * line.
 */
package com.milerio.android.vending.billing;

/**
 * <p>
 * In app exceptions.
 * </p>
 * 
 */
public class TIabException extends Exception {

	public TIabException(String message) {
		super(message);
	}

	public TIabException(String message, Throwable cause) {
		super(message, cause);
	}

	public TIabException(Throwable cause) {
		super(cause);
	}

	/**
	 * For example, "Purchase failed" with a cause reading "timeout" gives "Purchase
	 * failed\n\ntimeout"; with no cause the message is unchanged.
	 */
	@Override
	public String getMessage() {
		Throwable c = getCause();
		String ret = super.getMessage();

		if (c != null)
			ret = ret + "\n\n" + c.getMessage();

		return ret;
	}

}
