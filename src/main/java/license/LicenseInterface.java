package license;

import licensing.AppConfig;
import licensing.LicenseProvider;
import validator.Validator;

/**
 * Provides service methods for managing licenses
 *
 */
public interface LicenseInterface 
	extends
		Validator<String>
{
	/**
	 * Reads the license key from the app configuration
	 * 
	 * @param eLicenseType
	 *            the {@link AppConfig} holding the configuration data
	 * @return the license key read from the app config
	 */
	public String readLicenseKeyFromAppConfig(AppConfig eLicenseType);

	/**
	 * sets the given license key
	 * 
	 * @param key    the license key to set
	 */
	public void set(String key);

	/**
	 * Gets the system id
	 * 
	 * @return the systemId
	 */
	public String getSystemId();
	
	/**
	 * @return the liscensee's name
	 */
	public String getLicensee();

	/**
	 * Requests a license for the corresponding URL server
	 * 
	 * @param sUrl
	 * @param productKey
	 * @param sLicensee
	 * @param sSystemId
	 * @param sSystemType
	 * @param locationId
	 * @param locationName
	 * @return the license key if any
	 * @throws LicenseException
	 */
	public String requestLicense(String sUrl, String productKey, String sLicensee, String sSystemId, String sSystemType, String locationId, String locationName) throws LicenseException;

	/**
	 * sets the license type
	 * 
	 * @param eType the license type to set
	 */
	public void setType(int eType);

	/**
	 * sets the system id
	 * 
	 * @param systemId the system id to set
	 */
	public void setSystemId(String systemId);

	/**
	 * sets the licensee
	 * 
	 * @param licensee the licensee to set
	 */
	public void setLicensee(String licensee);

	/**
	 * @return the application context
	 */
	public LicenseProvider getContext();

	/**
	 * @param xmlfile the file to read
	 * @return the license loaded
	 */
	public String loadLicenseKeyFromFile(LicenseFile xmlfile);
}
