/*
 * Describes a data source failure as one Error constant plus an optional cause.
 * createFromIOException sorts an IOException by its type, and passes socket errors on to
 * fromSocketException, which refines the result by OS error number or by message text.
 * DeviceErrorException later folds the constant's ordinal into its error number.
 */
package com.milerio.stdio.exception;

import android.system.OsConstants;

import com.milerio.stdio.util.ErrnoHelper;

import java.io.IOException;
import java.net.ConnectException;
import java.net.SocketException;

/**
 * Data source exception. 
 */
public class DatasourceException extends Exception {

	public static final long serialVersionUID = 1L;

	public static enum Error {
		FAILED,
		TIMEOUT,
		NET_UNREACH,
		HOST_UNREACH,
		CONN_CLOSED,
		CONN_ABORTED,
		CONN_REFUSED,
		AUTH_FAILED,
		SSL_FAILED,
		NOT_CONNECTED,
		NO_CLIENT_CONNECTED,
		IO_ERROR,
		INVALID_CHARSET,
		INVALID_CONTENT_TYPE;

		public String toString() {
			switch(this) {
			case FAILED:
				return "Unspecified error";
			case TIMEOUT:
				return "Timeout";
			case NET_UNREACH:
				return "Network unreachable";
			case HOST_UNREACH:
				return "Host unreachable";
			case CONN_CLOSED:
				return "Connection closed";
			case CONN_ABORTED:
				return "Connection aborted";
			case CONN_REFUSED:
				return "Connection refused";
			case AUTH_FAILED:
				return "Authentication failed";
			case SSL_FAILED:
				return "SSL failed";
			case NOT_CONNECTED:
				return "Not connected";
			case NO_CLIENT_CONNECTED:
				return "No client connected";
			case IO_ERROR:
				return "IO error";
			case INVALID_CHARSET:
				return "Invalid charset";
			case INVALID_CONTENT_TYPE:
				return "Invalid content type";
			}
			
			return "Unknown error";
		}
	}
	
	private Error error;
	
	/**
	 * @param error
	 * 	(not <code>null</code>)
	 */
	public DatasourceException(Error error) {
		super(error.toString());
		this.error = error;
	}
	
	/**
	 * @param ex
	 * 	(<code>null</code> allowed) 
	 */
	public DatasourceException(Throwable ex) {
		// The message falls back to the FAILED text when ex is null or has no message, so
		// getMessage is never null here.
		super(
			(ex != null && ex.getMessage() != null ? ex.getMessage() : Error.FAILED.toString()),
			ex
		);
		this.error = Error.FAILED;
	}
    
	/**
	 * @param error
	 * 	(not <code>null</code>)
	 * @param ex
	 * 	(<code>null</code> allowed) 
	 */
    public DatasourceException(Error error, Throwable ex) {
    	super(error.toString(), ex);
    	this.error = error;    	
    }
    
    public Error getError() {
    	return error;    	
    }
    
    /**
     * ConnectException is a SocketException, so it arrives here too. For example, with errno
     * ECONNREFUSED it becomes CONN_REFUSED, and with errno 0 and no "unreachable" text it becomes
     * HOST_UNREACH.
     */
    private static DatasourceException fromSocketException(SocketException ex) {
    	DatasourceException dex = null;
    	
    	// The OS error number is taken from the cause, not from ex itself.
    	int errno = ErrnoHelper.getErrno(ex.getCause());

    	if (errno != 0) {
			// ECONNABORTED and ECONNRESET both map to CONN_ABORTED. Any other non-zero errno
			// leaves dex null and falls through to the checks below.
			if (errno == OsConstants.ENETUNREACH)
				dex = new DatasourceException(Error.NET_UNREACH, ex);
			else if (errno == OsConstants.ETIMEDOUT)
				dex = new DatasourceException(Error.TIMEOUT, ex);
			else if (errno == OsConstants.ECONNABORTED)
				dex = new DatasourceException(Error.CONN_ABORTED, ex);
			else if (errno == OsConstants.ECONNRESET)
				dex = new DatasourceException(Error.CONN_ABORTED, ex);
			else if (errno == OsConstants.ECONNREFUSED)
				dex = new DatasourceException(Error.CONN_REFUSED, ex);
    	} else {
    		// no error number available, try to parse the message
    		
    		String msg = ex.getMessage();
    		// indexOf greater than 0 matches only when "unreachable" appears after the first
    		// character of the message.
    		if (msg != null && msg.indexOf("unreachable") > 0)
    			dex = new DatasourceException(Error.NET_UNREACH, ex);
    	}
    	
    	// Used only when neither the errno nor the message matched.
    	if (dex == null && ex instanceof ConnectException)
			dex = new DatasourceException(Error.HOST_UNREACH, ex);
    	
    	// Last resort: the Throwable constructor keeps the socket message and sets FAILED.
    	if (dex == null)
    		dex = new DatasourceException(ex);
    	
    	return dex;
    }
    
    public static DatasourceException createFromIOException(IOException ex) {
    	DatasourceException dex = null;
    	
    	// UnknownHostException, SocketTimeoutException and SSLException do not extend
    	// SocketException, so each reaches its own branch. Any other IOException becomes IO_ERROR.
    	if (ex instanceof java.net.UnknownHostException)
			dex = new DatasourceException(Error.HOST_UNREACH, ex);
		else if (ex instanceof java.net.SocketException)
			dex = fromSocketException((SocketException)ex);
		else if (ex instanceof java.net.SocketTimeoutException)
			dex = new DatasourceException(Error.TIMEOUT, ex);
		else if (ex instanceof javax.net.ssl.SSLException)  
			dex = new DatasourceException(Error.SSL_FAILED, ex);
		else 
			dex = new DatasourceException(Error.IO_ERROR, ex);
		
		return dex;
    }
}
