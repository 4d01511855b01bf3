/*
 * Checked exception for activation requests that can carry the raw server response next to its
 * message; getMessageOrServerResponse returns that response when one was given and the message
 * otherwise.
 */
package com.milerio.license.moas;

public class MOASException extends Exception {

    private static final long serialVersionUID = 1L;
    private String serverResponse;
    
    public MOASException(String detailMessage) {
        super(detailMessage);
    }
    
    public MOASException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }
    
    public MOASException(String detailMessage, String szServerResponse) {
        super(detailMessage);
        serverResponse = szServerResponse;
    }

    /**
     * Only the two-string constructor sets serverResponse, so exceptions built by the other
     * constructors always return getMessage() here.
     */
    public String getMessageOrServerResponse()
    {
        if (serverResponse == null)
            return super.getMessage();
        else
            return serverResponse;
    }
    
    public String getServerResponse()
    {
        return serverResponse;
    }
}
