package com.milerio.android.vending.billing.util;

import com.android.billingclient.api.BillingResult;

/** Exception thrown when something went wrong with in-app billing. */
public class IabException extends Exception {
    /**
     * Holds the response code and message that the exception was built from.
     */
    BillingResult mResult;

    /**
     * Constructor
     * 
     * @param response
     *            IAB response code
     * @param message
     *            textual description of problem
     */
    public IabException(final int response, final String message) {
        // Wraps the code and text in a BillingResult so getResult always returns a non-null result.
        this(BillingResult.newBuilder().setResponseCode(response).setDebugMessage(message).build());
    }

    /**
     * Constructor
     * 
     * @param r
     *            The IAB result
     */
    public IabException(final BillingResult r) {
        this(r, null);
    }

    /**
     * Constructor
     * 
     * @param response
     *            IAB response code
     * @param message
     *            textual description of problem
     * @param cause
     *            the throwable that caused the exception
     */
    public IabException(final int response, final String message, final Exception cause) {
        this(BillingResult.newBuilder().setResponseCode(response).setDebugMessage(message).build(), cause);
    }

    /**
     * Constructor
     * 
     * @param r
     *            The IAB result
     * @param cause
     *            the throwable that caused the exception
     */
    public IabException(final BillingResult r, final Exception cause) {
        // Every constructor ends here. The exception message is the result's message, and the
        // cause is null unless one is given.
        super(r.getDebugMessage(), cause);
        this.mResult = r;
    }

    /**
     * Get the IAB Result
     * 
     * @return the IAB result
     */
    public BillingResult getResult() {
        return this.mResult;
    }
}
