/*
 * Converts API, adapter and data source exceptions into one device-level exception. Its error
 * number combines a facility constant with the source constant's ordinal. The Error constant says
 * which kind of source it came from, and ThrownIn records the data source operation, which only
 * the data source constructor sets.
 */
package com.milerio.stdio.exception;

/**
 * Device error exception.
 */
public class DeviceErrorException extends StdIOErrNoException {

	public static final long serialVersionUID = 1L;

	/**
	 * Facilities sit in bits 8–11, matching the 0xF00 mask in getFacility, so they never overlap
	 * an ordinal below 0x100.
	 */
	public static final int FACILITY_NONE = 0x000;
	public static final int FACILITY_API = 0x100;
	public static final int FACILITY_ADAPTER = 0x200;
	public static final int FACILITY_DATASOURCE = 0x300;
	
	public static enum Error {
		OK, 
		MAX_CONNECTION_ATTEMPTS,
		API_ERROR,
		ADAPTER_ERROR,
		DATASOURCE_ERROR;
		
		public String toString() {
			switch (this) {
			case OK:
				return "Success";
			case MAX_CONNECTION_ATTEMPTS:
				return "Max connection attempts";
			case API_ERROR:
				return "API method execution error";
			case ADAPTER_ERROR:
				return "Adapter error";
			case DATASOURCE_ERROR:
				return "Datasource error";
			}
			
			return "Unknown error";
		}
	}
	
	public static enum ThrownIn {
		DS_OPEN,
		DS_CLOSE,
		DS_READ,
		DS_WRITE,
		DS_KILL_CLIENT,
		DS_INTERNAL;
		
		public String toString() {
			switch (this) {
			case DS_OPEN:
				return "Open";
			case DS_CLOSE:
				return "Close";
			case DS_READ:
				return "Read";
			case DS_WRITE:
				return "Write";
			case DS_KILL_CLIENT:
				return "Kill client";
			case DS_INTERNAL:
				return "Internal call";
			}
			
			return "Unknown";
		}
		
	}
	
	private Error error;
	private ThrownIn thrownIn;
	
	public DeviceErrorException(Error error) {
		super(FACILITY_NONE, error.ordinal(), error.toString(), null);
		
		this.error = error;
		this.thrownIn = null;
	}
	
	public Error getError() {
		return error;
	}
	
	public ThrownIn getThrownIn() {
		return thrownIn;
	}
	
	/**
	 * The error number is 0x100 | ordinal; for example, INVALID_HANDLE (ordinal 2) gives 0x102.
	 * The cause is taken over from ex, so ex itself is not kept.
	 */
	public DeviceErrorException(ApiCallException ex) {
		super(
				FACILITY_API,
				ex.getError().ordinal(),
				ex.getMessage(),
				ex.getCause()
				);
		this.error = Error.API_ERROR;
		this.thrownIn = null;
	}
	
	public DeviceErrorException(AdapterNotReadyException ex) {
		super(FACILITY_ADAPTER,
			ex.getAdapterState().ordinal(),
			ex.getAdapterState().toString(),
			ex.getCause());
		this.error = Error.ADAPTER_ERROR;
		this.thrownIn = null;
	}
	
	/**
	 * For example, CONN_REFUSED (ordinal 6) gives error number 0x306. The cause is ex's own cause,
	 * not ex.
	 */
	public DeviceErrorException(DatasourceException ex, ThrownIn in) {
		super(
				FACILITY_DATASOURCE,
				ex.getError().ordinal(),
				ex.getMessage(),
				ex.getCause()
				);
		this.error = Error.DATASOURCE_ERROR;
		this.thrownIn = in;
	}
	
}
