/*
 * Base exception that carries an integer error number. The number packs a facility in bits 8–11
 * and an ordinal in bits 0–7; for example, 0x300 | 6 = 0x306, which getFacility and getOrdinal
 * split back into 0x300 and 6.
 */
package com.milerio.stdio.exception;

public class StdIOErrNoException extends java.lang.Exception {

	public static final long serialVersionUID = 1L;

	protected int errNo;
	
	public int getErrNo() {
		return errNo; 
	}
	
	protected StdIOErrNoException(int errNo, String msg, Throwable ex) {
		super(msg, ex);
		this.errNo = errNo;
	}
	
	protected StdIOErrNoException(int facility, int ordinal, String msg, Throwable ex) {
		super(msg, ex);
		this.errNo = createErrNo(facility, ordinal);
	}
	
	/**
	 * The OR keeps the two parts separable only while the ordinal stays below 0x100 and the
	 * facility has no bits below 0x100.
	 */
	public static int createErrNo(int facility, int ordinal) {
		return (facility | ordinal);
	}
	
	public static int getFacility(int errno) {
		return (errno & 0xF00);
	}
	
	public static int getOrdinal(int errno) {
		return (errno & 0xFF);
	}
}
