package license;

import app.log.Logger2;
import app.persist.ExternalXmlFile;
import com.milerio.android.TApplication;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/**
 * Loads license requests to/from an external folder (MOAS).
 */
public class ActivationFile
	extends
		ExternalXmlFile
{
	/**
	 * Indicates the mode of the analyzer.
	 */
	public enum Mode
	{
		MODE_INVALID,
		MODE_GETACTIVATIONCODE,
		MODE_FINDPRODUCT;
	}
	
	public final TApplication application;

	public String productKey;
	
	public Mode mode; // set before reading the file
	public String activationCode;
	public boolean activated;
	public boolean productFound;

	// Constructors
	
	public ActivationFile(TApplication application, String sProductKey, Logger2 logger)
	{
		super(application, sProductKey, "state_activation.pref", logger);
		
		this.application = application;
		this.productKey = sProductKey;
	}
	
	/**
	 * Creates and resets the analyzer.
	 *
	 * @param sProductKey the product key
	 * @param logger the logger
	 * @return the created analyzer
	 */
	public static ActivationFile open(TApplication application, String sProductKey, Logger2 logger)
	{
		ActivationFile analyzer = new ActivationFile(application, sProductKey, logger);
		
		analyzer.reset();
		analyzer.initialize(sProductKey);
		
		return analyzer;
	}
	
	// Public functions
	
	/**
	 * Specializes the super function to check if the product can be found and
	 * returns <code>NotSynchronized</code> if not. Otherwise the super
	 * function is executed.
	 *
	 * @throws IOException
	 */
	@Override
	public SyncState copyExternal()
		throws IOException
	{
		final SyncState eSyncState; // synchronization state
		
		if (findProduct(getExternalPath()))
		{
			eSyncState = super.copyExternal();
		}
		else
		{
			eSyncState = SyncState.NotSynchronized;
			logDebug("LIC: MOASActivationFile.synchronizeFile: activation file NOT synchronized.");
		}
		
		return eSyncState;
	}
	
	/**
	 * Returns whether any activation file exists.
	 *
	 * @return whether any activation file exists.
	 */
	public boolean hasActivation()
	{
		return hasAnyFile();
	}
	
	/**
	 * Loads the activation for the given product key from an external location.
	 *
	 * @param sProductKey the product key
	 * @return the activation code or <code>null</code> if none was found or in case of any error
	 */
	public String loadActivationForKey(String sProductKey)
	{
		logDebug("LIC: MOASActivationFile.loadActivation: IN");
		
		String sActivationCode = null;
		
		try
		{
			setMode(Mode.MODE_GETACTIVATIONCODE);
			readXml(sProductKey);
			
			if (isActivated())
			{
				sActivationCode = getActivationCode();
				
				logFormat("LIC: MOASActivationFile.loadActivation: code='%s'", sActivationCode);
			}
		}
		catch (LicenseException oException)
		{
			setRootName("Error occurred: " + oException.getMessage() + "\n");
		}
		
		logDebug("LIC: MOASActivationFile.loadActivation: OUT");
		
		return sActivationCode;
	}
	
	/**
	 * Returns if product is found in file.
	 *
	 * @return if product is found in file.
	 */
	public boolean isProductFound()
	{
		return productFound;
	}
	
	/**
	 * indicates whether the activation file is activation.
	 *
	 * @return <code>true</code> - if activated, <code>false</code> - otherwise
	 */
	public boolean isActivated()
	{
		return activated;
	}
	
	/**
	 * Loads the activation for the product key from an external location.
	 *
	 * @return the activation code or <code>null</code>
	 */
	public String loadActivation()
	{
		return loadActivationForKey(productKey);
	}
	
	/**
	 * @return the product key
	 */
	public String getProductKey()
	{
		return productKey;
	}
	
	/**
	 * @return the activation code.
	 */
	public final String getActivationCode()
	{
		return activationCode;
	}
	
	/**
	 * Tries to find the given <code>sProductKey</code> in the external file
	 * <code>sFileName</code>.
	 *
	 * @param sFileName the external file name.
	 * @return <code>true</code> if the product is found, <code>false</code> - otherwise
	 */
	public final boolean findProduct(String sFileName)
	{
		logDebug("LIC: MOASActivationFile.findProduct: IN");
		
		boolean bFound;
		
		try
		{
			setMode(Mode.MODE_FINDPRODUCT);
			readXml(sFileName);
			
			bFound = isProductFound();
			
			logFormat("LIC: MOASActivationFile.findProduct: bProductFound='%b'", bFound);
		}
		catch (LicenseException oException)
		{
			bFound = false; // just to be sure
			
			final String sRootName = "Error occurred: " + oException.getMessage() + "\n";
			setRootName(sRootName);
			logDebug("LIC: " + sRootName);
		}
		
		logDebug("LIC: MOASActivationFile.findProduct: OUT");
		
		return bFound;
	}
	
	/**
	 * Parses the activation for the product key and sets the product found flag.
	 *
	 * @param parser the parser from where the activation is to be read.
	 */
	public final void parseActivationForProduct(final XmlPullParser parser)
		throws LicenseException
	{
		logDebug("LIC: MOASActivationFile.parseActivationForProduct: IN");
		
		int nProduct = 0;
		
		try
		{
			nProduct = Integer.parseInt(getAttribute(parser, "product", "0"));
		}
		catch (NumberFormatException e)
		{
		}
		
		logFormat("LIC: MOASActivationFile.parseActivationForProduct: product=%d", nProduct);
		
		int nKind = 1;
		
		try
		{
			nKind = Integer.parseInt(getAttribute(parser, "kind", "1"));
		}
		catch (NumberFormatException e)
		{
		}
		
		logFormat("LIC: MOASActivationFile.parseLicenses: nKind=%d", nKind);
		
		if ((nProduct == application.getLicenseTier()) && (nKind == application.getMinLicenseTier()))
		{
			// found
			setProductFound(true);
			logDebug("LIC: MOASActivationFile.parseActivationForProduct: product found");
		}
		
		skipElement(parser);
		
		logDebug("LIC: MOASActivationFile.parseActivationForProduct: OUT");
	}
	
	/**
	 * Parses the activation code for the product key and puts the activation code
	 * and the activated information into separate fields.
	 *
	 * @param parser the parser from where the activation code is read
	 */
	public final void parseActivation(final XmlPullParser parser)
		throws LicenseException
	{
		logDebug("LIC: MOASActivationFile.parseActivation: IN");
		
		// get 'product' information
		int nProduct = 0;
		
		try
		{
			nProduct = Integer.parseInt(getAttribute(parser, "product", "0"));
		}
		catch (NumberFormatException e)
		{
		}
		
		logFormat("LIC: MOASActivationFile.parseActivationForProduct: product=%d", nProduct);
		
		// get 'kind' information
		int nKind = 1;
		
		try
		{
			nKind = Integer.parseInt(getAttribute(parser, "kind", "1"));
		}
		catch (NumberFormatException e)
		{
		}
		
		logFormat("LIC: MOASActivationFile.parseActivation: nKind=%d", nKind);
		
		if ((nProduct == application.getLicenseTier()) && (nKind == application.getMinLicenseTier()))
		{
			// get activation information
			final String sCode = getAttribute(parser, "key", "");
			
			logFormat("LIC: MOASActivationFile.parseActivation: code='%s'", sCode);
			
			if (sCode.length() > 0)
			{
				logDebug("LIC: MOASActivationFile.parseActivation: activation found");
				// set values
				setActivated(true);
				setActivationCode(sCode);
			}
		}
		
		skipElement(parser);
		
		logDebug("LIC: MOASActivationFile.parseActivation: OUT");
	}
	
	/**
	 * Sets the activation.
	 *
	 * @param activationCode the activation code
	 */
	public final void setActivationCode(String activationCode)
	{
		this.activationCode = activationCode;
	}

	
	/**
	 * Applies the file name for the product key and stores the internal path.
	 *
	 * @param sProductKey
	 */
	public final void initialize(String sProductKey)
	{
		applyFileName(sProductKey);
		
		productKey = getInternalPath();
	}
	
	/**
	 * Sets the value of the activation flag.
	 *
	 * @param activated <code>true</code> if the product is activated
	 */
	public final void setActivated(boolean activated)
	{
		this.activated = activated;
	}
	
	/**
	 * Sets the current mode.
	 */
	public final void setMode(Mode mode)
	{
		this.mode = mode;
	}
	
	/**
	 * Sets the flag, whether the product is found.
	 *
	 * @param productFound <code>true</code> - if product is found, <code>false</code> otherwise
	 */
	public final void setProductFound(boolean productFound)
	{
		this.productFound = productFound;
	}
	
	/**
	 * @return the mode
	 */
	public final Mode getMode()
	{
		return mode;
	}
	
	/**
	 * Decides whether the current mode is satisfied
	 *
	 * @param mode the mode to check
	 * @return <code>true</code> - if satisfied, <code>false</code> - otherwise
	 */
	public final boolean isModeSatisfied(final Mode mode)
	{
		boolean bSatisfied = false;
		
		switch (mode)
		{
			case MODE_FINDPRODUCT:
				bSatisfied = isProductFound();
				break;
			case MODE_GETACTIVATIONCODE:
				bSatisfied = isActivated();
				break;
			default:
				break; // cannot happen
		}
		
		return bSatisfied;
	}
	
	// SuperClass functions
	
	/**
	 * Registers the known XML elements.
	 */
		@Override
	public void initMaps()
	{
		putElement("activation_file", 0);
		putElement("milerio_activation", 1);
	}
	
	/**
	 * Parses the given parser for product key and activation code.
	 *
	 * @param parser the given parser
	 */
		@Override
	public void parseElement(XmlPullParser parser)
		throws LicenseException
	{
		logDebug("LIC: MOASActivationFile.parseRoot: IN");
		
		try
		{
			boolean bDone = false;
			int eventType = parser.getEventType();
			
			while (!bDone && (eventType != XmlPullParser.END_DOCUMENT))
			{
				eventType = parser.next();
				
				switch (eventType)
				{
					case XmlPullParser.START_TAG:
					{
						final int nId = getElementId(parser);
						final Mode mode = getMode();
						
						if ((nId == 1) && !isModeSatisfied(mode))
						{ // activation
							switch (mode)
							{
								case MODE_FINDPRODUCT:
									parseActivationForProduct(parser);
									break;
								default:
									parseActivation(parser);
									break;
							}
							
							logDebug("LIC: MOASActivationFile.parseRoot: tag 'activation' found");
						}
						else
						{
							skipElement(parser);
							
							logDebug("LIC: MOASActivationFile.parseRoot: other tag found");
						}
						
						break;
					}
					case XmlPullParser.END_TAG:
						bDone = true;
						break;
					default:
						// Nothing to do
				}
			}
		}
		catch (XmlPullParserException e)
		{
			throw new LicenseException(e.getMessage(), e);
		}
		catch (IOException e)
		{
			throw new LicenseException(e.getMessage(), e);
		}
		
		logDebug("LIC: MOASActivationFile.parseRoot: OUT");
	}
	
	/**
	 * Resets (clean-up) the internal data.
	 */
	@Override
	public void reset()
	{
		activated = false;
		productFound = false;
		activationCode = null;
		
		super.reset();
	}

	@Override
	public double getAppVersion() {
		return 1.0;
	}

	@Override
	public int getRootId() {
		return 0;
	}
}
