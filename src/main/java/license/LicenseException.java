package license;

/**
 * Represents a problem with requesting or validating a license.
 *
 */
public class LicenseException 
	extends 
		Exception
{
	public String details;

	/**
	 * @param msg
	 */
	public LicenseException(String msg) {
		super(msg);
	}

	/**
	 * @return the details if available, otherwise the message
	 */
	public String getDetailMessage()
	{
		return details == null ? super.getMessage() : details;
	}
	
	/**
	 * @return the details
	 */
	public String getDetails()
	{
		return details;
	}
	
	/**
	 * @param msg
	 * @param details
	 */
	public LicenseException(String msg, String details)
	{
		super(msg);
		
		this.details = details;
	}
	
	/**
	 * @param msg
	 * @param t
	 */
	public LicenseException(String msg, Throwable t)
	{
		super(msg, t);
	}

}
