package licensing;

/**
 * The product that a licence is issued for: its tiers and the device key that a licence is bound to.
 */
public interface LicenseProvider
{
	/** @return the licence kind that the product accepts */
	int getMinLicenseTier();

	String getProductName();

	/** @return the product id that licences name */
	int getLicenseTier();

	/** @return the id of this device that licences are bound to */
	String getLicenseKey();
}
