/*
 * Reads a license XML file and extracts the license hash for the running application and device.
 * Under the root, milerio_license_list elements (tag id 1) whose product and kind equal the
 * application's are searched for license elements (tag id 2); the first license with a non-empty
 * hash whose device id matches this device, or which names a licensee, supplies key, device id,
 * licensee id and validity. findProduct and loadLicense set the mode, call setFileName and read
 * the flags the parse sets. performSynchronization runs findProduct on the external file as a gate
 * before the base synchronization.
 */
package com.milerio.license.moas;

import android.text.TextUtils;

import com.milerio.android.TApplication;
import com.milerio.commons.logger.LogChannel;
import com.milerio.commons.xml.XMLFileBaseExt;
import com.milerio.commons.xml.XMLFileException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * The file has three levels: the license_file root, one milerio_license_list per product and kind,
 * and license entries inside it. The first accepted license supplies the key.
 */
public class MOASLicenseFile extends XMLFileBaseExt 
{
	/**
	 * Selects what parseRoot looks for; MODE_INVALID falls through to parseLicenses and is never
	 * treated as satisfied.
	 */
	private enum Mode
	{
	    MODE_INVALID, 
	    MODE_GETLICENSE, 
	    MODE_FINDPRODUCT
	};

	private TApplication application;
	private String baseKey;
	/**
	 * Read by parseRoot on every start tag it processes, so it has to be set before parsing.
	 */
	private Mode mode;

	private boolean licenseFound;
	private boolean productFound;
	
	private String licenseKey;
	private String deviceId;
	private String licenseeId;
	/**
	 * False only when the accepted license matched by licensee id alone; reset sets it true, so a
	 * file with no accepted license still reports valid.
	 */
	private boolean valid;
	
	/**
	 * Builds an instance with no application, key or logger and without calling reset, so valid
	 * stays false and the field getters return false or null.
	 */
	public static MOASLicenseFile createEmpty() { 
	    return new MOASLicenseFile(null, null, null);
	}

	@Override
	protected void registerTags()
	{
		registerTag("license_file", 0);
		registerTag("milerio_license_list", 1);
		registerTag("license", 2);
	}

	@Override
	protected double getSchemaVersion()
	{
		return 1.0;
	}

	@Override
	protected int getMinVersion()
	{
		return 0;
	}

	private MOASLicenseFile(TApplication application, String baseKey, LogChannel logger)
	{
		super(application, baseKey, "state_license.pref", logger);
		this.application = application;
		this.baseKey = baseKey;
	}

	private Mode getMode()
	{
		return mode;
	}

	private void initFile(String externalPath)
	{
		// The external path is applied as given, then baseKey is replaced by the internal path
		// used by getBaseKey and loadLicenseForFile.
		applyFileName(externalPath);

		/* Initialize the internal state file. */
		
		this.baseKey = getInternalPath();
	}

	public static MOASLicenseFile open(TApplication application, String baseKey, LogChannel logger)
	{
		MOASLicenseFile file = new MOASLicenseFile(application, baseKey, logger);
		
		// Resetting before initFile starts the flags false, valid true and key and licensee null.
		file.reset();
		file.initFile(baseKey);
		
		return file;
	}

	@Override
	protected void reset()
	{
		this.licenseFound = false;
		this.valid = true;
		this.productFound = false;
		this.licenseKey = null;
		this.licenseeId = null;
		super.reset();
	}

	private void setProductFound(boolean bFound)
	{
		this.productFound = bFound;
	}

	private void setLicenseFound(boolean bFound)
	{
		this.licenseFound = bFound;
	}

	private void setDeviceId(String szDeviceId)
	{
		this.deviceId = szDeviceId;
	}

	private void setLicenseKey(String licenseKey)
	{
		this.licenseKey = licenseKey;
	}

	private void setLicenseeId(String licenseeId)
	{
		this.licenseeId = licenseeId;
	}
	
	private String getLicenseKey()
	{
		return this.licenseKey;
	}

	private void setMode(Mode mode)
	{
		this.mode = mode;
	}

	@Override
	protected void parseRoot(XmlPullParser xml)
	{
		log("LIC: MOASLicenseFile.parseRoot: IN");
		try
		{
			boolean bDone = false;

			int eventType = xml.getEventType();

			// Ends at the first END_TAG read here; each child is consumed by a parser or skipTag,
			// so that END_TAG closes the root element.
			while (!bDone && eventType != XmlPullParser.END_DOCUMENT)
			{
				eventType = xml.next();

				switch (eventType)
				{
				case XmlPullParser.START_TAG:
				{
					int tag = getTagId(xml);

					Mode mode = getMode();

					// In license mode, lists are skipped once a license is found, so the earliest
					// accepted license in the file wins even across several lists.
					if (tag == 1 && !isModeSatisfied(mode))
					{
						switch (mode)
						{
						case MODE_FINDPRODUCT:
							parseLicensesForProduct(xml);
							break;
						default:
							parseLicenses(xml);
							break;
						}
						log("LIC: MOASLicenseFile.parseRoot: tag 'licenses' found");
					}
					else
					{
						skipTag(xml);
						log("LIC: MOASLicenseFile.parseRoot: other tag found");
					}

					break;
				}

				case XmlPullParser.END_TAG:
				{
					bDone = true;
					break;
				}

				default:
				{
					break;
				}
				}

			}
		}
		catch (XmlPullParserException | IOException exc)
		{
			// parseRoot declares no checked exceptions, so parser and IO errors are wrapped in
			// XMLFileException, which findProduct and loadLicense catch.
			throw new XMLFileException(exc.getMessage(), exc);
		}

		log("LIC: MOASLicenseFile.parseRoot: OUT");
	}

	private boolean isModeSatisfied(Mode mode)
	{
		switch (mode)
		{
		case MODE_FINDPRODUCT:
			return isProductFound();
		case MODE_GETLICENSE:
			return isLicenseFound();
		default:
			return false;
		}
	}

	private void parseLicensesForProduct(XmlPullParser xml)
	{
		log("LIC: MOASLicenseFile.parseLicensesForProduct: IN");
		int nProduct = 0;
		try
		{
			// A missing or unparsable product attribute leaves 0, e.g. product="abc" matches only
			// an application whose product id is 0.
			nProduct = Integer.parseInt(getAttribute(xml, "product", "0"));
		}
		catch (NumberFormatException e)
		{
			// text could not be parsed - do not change license state
		}
		logFormat("LIC: MOASLicenseFile.parseLicensesForProduct: product=%d", nProduct);

		int nKind = 1;
		try
		{
			// A missing or unparsable kind attribute counts as kind 1.
			nKind = Integer.parseInt(getAttribute(xml, "kind", "1"));
		}
		catch (NumberFormatException e)
		{
			// text could not be parsed - do not change license state
		}
		logFormat("LIC: MOASLicenseFile.parseLicenses: nKind=%d", nKind);

		// Example: with product id 12 and kind 1, product="12" with no kind attribute sets
		// productFound.
		if (nProduct == application.getProductId() && nKind == application.getLicenseKind())
		{
			setProductFound(true);
			log("LIC: MOASLicenseFile.parseLicensesForProduct: product found");
		}

		skipTag(xml);
		log("LIC: MOASLicenseFile.parseLicensesForProduct: OUT");
	}

	private void parseLicenses(XmlPullParser xml)
	{
		log("LIC: MOASLicenseFile.parseLicenses: IN");
		int nProduct = 0;
		try
		{
			nProduct = Integer.parseInt(getAttribute(xml, "product", "0"));
		}
		catch (NumberFormatException e)
		{
			// text could not be parsed - do not change license state
		}
		logFormat("LIC: MOASLicenseFile.parseLicensesForProduct: product=%d", nProduct);

		int nKind = 1;
		try
		{
			nKind = Integer.parseInt(getAttribute(xml, "kind", "1"));
		}
		catch (NumberFormatException e)
		{
			// text could not be parsed - do not change license state
		}
		logFormat("LIC: MOASLicenseFile.parseLicenses: nKind=%d", nKind);

		// Only a list for this application's product and kind is descended into; any other list is
		// skipped whole in the else branch.
		if (nProduct == application.getProductId() && nKind == application.getLicenseKind())
		{
			boolean bDone = false;

			try
			{
				int eventType = xml.getEventType();

				// Walks the list's children and ends on the list's own END_TAG, since every
				// license child is consumed by parseLicense or skipTag.
				while (!bDone && eventType != XmlPullParser.END_DOCUMENT)
				{
					eventType = xml.next();

					switch (eventType)
					{
					case XmlPullParser.START_TAG:
					{
						int tag = getTagId(xml);

						// After the first accepted license, the remaining license elements are
						// skipped without being read.
						if (tag == 2 && !isLicenseFound())
						{
							parseLicense(xml);
							log("LIC: MOASLicenseFile.parseLicenses: tag 'license' found");
						}
						else
						{
							skipTag(xml);
							log("LIC: MOASLicenseFile.parseLicenses: other tag found");
						}

						break;
					}

					case XmlPullParser.END_TAG:
					{
						bDone = true;
						break;
					}

					default:
					{
						break;
					}
					}

				}
			}
			catch (XmlPullParserException | IOException exc)
			{
				throw new XMLFileException(exc.getMessage(), exc);
			}
		}
		else
		{
			skipTag(xml);
		}

		log("LIC: MOASLicenseFile.parseLicenses: OUT");
	}

	private void parseLicense(XmlPullParser xml)
	{
		log("LIC: MOASLicenseFile.parseLicense: IN");

		String szDeviceId = getAttribute(xml, "device_id", "");
		logFormat("LIC: MOASLicenseFile.parseLicense: device='%s'", szDeviceId);

		logFormat("LIC: MOASLicenseFile.parseLicense: systemid='%s'", this.application.getSystemId());
		
		String licenseeId = getAttribute(xml, "licensee_id", "");
		logFormat("LIC: MOASLicenseFile.parseLicense: licensee='%s'", licenseeId);

		boolean bMatchingDeviceId = isDeviceMatch(szDeviceId);

		// Example: device_id "X" matching none of this device's ids, licensee_id "L1" and hash "h"
		// is accepted with valid false; the same license with a matching device_id gives valid
		// true.
		if (bMatchingDeviceId || isNotEmpty(licenseeId))
		{
			String szHash = getAttribute(xml, "hash", "");
			// the license hash itself is not written to the log
			logFormat("LIC: MOASLicenseFile.parseLicense: hash='%s'", szHash.length() > 0 ? "***" : "");

			// An empty hash leaves licenseFound false, so a later license element can still be
			// accepted.
			if (szHash.length() > 0)
			{
				log("LIC: MOASLicenseFile.parseLicense: license found");
				setLicenseFound(true);
				setLicenseKey(szHash);
				setDeviceId(szDeviceId);
				setValid(bMatchingDeviceId);
				setLicenseeId(licenseeId);
			}
		}

		skipTag(xml);
		log("LIC: MOASLicenseFile.parseLicense: OUT");
	}

	/* Checks the device id of a license against all identifiers of this device. */
	private boolean isDeviceMatch(String szDeviceId)
	{
	    boolean bOK = false;

	    // TextUtils.equals counts two nulls as equal, and with |= all five identifiers are read; a
	    // match with any one of them is enough.
	    bOK |= TextUtils.equals(application.getDeviceId(), szDeviceId);
	    bOK |= TextUtils.equals(application.getTelephonyDeviceId(), szDeviceId);
	    bOK |= TextUtils.equals(application.getSerialNumber(), szDeviceId);
	    bOK |= TextUtils.equals(application.getAndroidId(), szDeviceId);
	    bOK |= TextUtils.equals(application.getLegacyDeviceId(), szDeviceId);

	    return bOK;
	}
	
	/**
	 * Both null and the empty string count as empty.
	 */
	private boolean isNotEmpty(String text) {
		return text != null && text.equals("") == false;
	}

	@Override
	protected XMLFileBaseExt.SynchronizationState performSynchronization() throws IOException
	{
		XMLFileBaseExt.SynchronizationState synchronizationState;
		
		// The external file is parsed in find-product mode first; the base synchronization runs
		// only if it has a list for this product and kind.
		if (findProduct(getExternalPath()))
		{
		    synchronizationState = super.performSynchronization();
		}
		else
		{
			synchronizationState = XMLFileBaseExt.SynchronizationState.NotSynchronized;
			log("LIC: MOASLicenseFile.synchronizeFile: license file NOT synchronized.");
		}
		return synchronizationState;
	}

	private boolean findProduct(String baseKey)
	{
		boolean productFound = false;

		log("LIC: MOASLicenseFile.findProduct: IN");

		try
		{
			setMode(Mode.MODE_FINDPRODUCT);

			setFileName(baseKey);

			productFound = isProductFound();
			logFormat("LIC: MOASLicenseFile.findProduct: bProductFound='%b'", productFound);
		}
		catch (XMLFileException e)
		{
			logError("Error occurred: " + e.getMessage() + "\n");
		}

		log("LIC: MOASLicenseFile.findProduct: OUT");

		return productFound;
	}

	/*
	 * This method reads the file the normal way with device id check and return the license key. Returns null if no entry was found.
	 */
	public String loadLicense(String baseKey)
	{
		log("LIC: MOASLicenseFile.loadLicense: IN");

		String key = null;
		
		try
		{
			// The mode is set before setFileName because parseRoot reads it to choose
			// parseLicenses.
			setMode(Mode.MODE_GETLICENSE);
			
			setFileName(baseKey);

			if (isLicenseFound())
			{
				key = getLicenseKey();
				// the license key itself is not written to the log
				logFormat("LIC: MOASLicenseFile.loadLicense: key='%s'", key != null ? "***" : null);
			}
		}
		catch (XMLFileException e)
		{
			// Parse failures are logged here instead of propagating, so any error yields a null
			// key.
			logError("Error occurred: " + e.getMessage() + "\n");
		}

		log("LIC: MOASLicenseFile.loadLicense: OUT");
		
		return key;
	}

	/*
	 * This method reads the file the normal way with device id check and return the license key. Returns null if no entry was found.
	 */
	public String loadLicenseForFile()
	{
		// Uses the internal path that initFile stored in baseKey.
		return loadLicense(this.baseKey);
	}

	public void refresh()
	{
		// Only the internal copy is deleted; the flags and key held by this object keep their
		// values.
		deleteInternalFile();
	}

	public boolean isLicenseFound()
	{
		return this.licenseFound;
	}

	public String getDeviceId()
	{
		return this.deviceId;
	}

	public boolean isProductFound()
	{
		return this.productFound;
	}

	public String getBaseKey()
	{
		return this.baseKey;
	}
	
	public String getLicenseeId()
	{
        return this.licenseeId;
    }

	public boolean isValid()
	{
		return this.valid;
	}
	
	/**
	 * Reports whether the base class sees any file, unlike isValid, which reports the device match
	 * of the accepted license.
	 */
	public boolean isSynchronized() 
	{
	    return hasAnyFile();
	}
	
	private void setValid(boolean bValid)
	{
		this.valid = bValid;
	}

}
