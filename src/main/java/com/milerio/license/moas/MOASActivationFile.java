/*
 * Reads an activation XML file and extracts the activation key whose product and kind attributes
 * equal those of the running application. Under the root, milerio_activation elements (tag id 1)
 * are handed by parseRoot to one of two parsers chosen by the current mode, and are no longer
 * handed on once that mode's flag is set, so the first match wins. findProduct and loadActivation
 * set the mode, call setFileName and then read the flags the parsers set. performSynchronization
 * uses findProduct on the external file as a gate before delegating to the base class.
 */
package com.milerio.license.moas;

import com.milerio.android.TApplication;
import com.milerio.commons.logger.LogChannel;
import com.milerio.commons.xml.XMLFileBaseExt;
import com.milerio.commons.xml.XMLFileException;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class MOASActivationFile extends XMLFileBaseExt
{
	/**
	 * Selects what parseRoot looks for; MODE_INVALID falls through to parseActivation, and
	 * isModeSatisfied never treats it as satisfied.
	 */
	private enum Mode
	{
		MODE_INVALID, MODE_GETACTIVATIONCODE, MODE_FINDPRODUCT
	};

	private TApplication application;
	private String baseKey;
	/**
	 * Read by parseRoot on every start tag it processes, so it has to be set before the file is
	 * parsed.
	 */
	private Mode mode;

	/**
	 * The parse methods only ever set these flags to true; reset clears them together with the
	 * activation key.
	 */
	private boolean activationFound;
	private boolean productFound;

	private String activationKey;

	@Override
	protected void registerTags()
	{
		// parseRoot processes only elements with id 1; every other start tag under the root is
		// skipped whole.
		registerTag("activation_file", 0);
		registerTag("milerio_activation", 1);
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

	private MOASActivationFile(TApplication application, String baseKey, LogChannel logger)
	{
		super(application, baseKey, "state_activation.pref", logger);
		this.application = application;
		this.baseKey = baseKey;
	}

	private Mode getMode()
	{
		return mode;
	}

	/**
	 * The external path is applied as given, then baseKey is replaced by the internal path, so
	 * getBaseKey and loadActivationForFile refer to the internal copy from then on.
	 */
	private void initFile(String externalPath)
	{
		applyFileName(externalPath);

		/* Initialize the internal state file. */
		this.baseKey = getInternalPath();

	}

	public static MOASActivationFile open(TApplication application, String baseKey, LogChannel logger)
	{
		MOASActivationFile file = new MOASActivationFile(application, baseKey, logger);

		// Resetting before initFile makes both flags start false and the key start null.
		file.reset();
		file.initFile(baseKey);

		return file;
	}

	@Override
	protected void reset()
	{
		this.activationFound = false;
		this.productFound = false;
		this.activationKey = null;
		super.reset();
	}

	private void setProductFound(boolean bFound)
	{
		this.productFound = bFound;
	}

	private void setActivationFound(boolean bFound)
	{
		this.activationFound = bFound;
	}

	private void setActivationKey(String activationKey)
	{
		this.activationKey = activationKey;
	}

	private String getActivationKey()
	{
		return this.activationKey;
	}

	private void setMode(Mode mode)
	{
		this.mode = mode;
	}

	@Override
	protected void parseRoot(XmlPullParser xml)
	{
		log("LIC: MOASActivationFile.parseRoot: IN");
		try
		{
			boolean bDone = false;

			int eventType = xml.getEventType();

			// The loop ends at the first END_TAG it reads itself; each child start tag goes to a
			// parser or to skipTag, and the parsers end with skipTag too, so that END_TAG closes
			// the element the parser started on.
			while (!bDone && eventType != XmlPullParser.END_DOCUMENT)
			{
				eventType = xml.next();

				switch (eventType)
				{
				case XmlPullParser.START_TAG:
				{
					int tag = getTagId(xml);

					Mode mode = getMode();

					// Once the current mode's flag is true, later milerio_activation entries are
					// skipped, so only the first matching entry counts.
					if (tag == 1 && !isModeSatisfied(mode))
					{
						switch (mode)
						{
						case MODE_FINDPRODUCT:
							parseActivationForProduct(xml);
							break;
						default:
							parseActivation(xml);
							break;
						}
						log("LIC: MOASActivationFile.parseRoot: tag 'activation' found");
					}
					else
					{
						skipTag(xml);
						log("LIC: MOASActivationFile.parseRoot: other tag found");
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
			// XMLFileException, which findProduct and loadActivation catch.
			throw new XMLFileException(exc.getMessage(), exc);
		}

		log("LIC: MOASActivationFile.parseRoot: OUT");
	}

	private boolean isModeSatisfied(Mode mode)
	{
		switch (mode)
		{
		case MODE_FINDPRODUCT:
			return isProductFound();
		case MODE_GETACTIVATIONCODE:
			return isActivationFound();
		default:
			return false;
		}
	}

	private void parseActivationForProduct(XmlPullParser xml)
	{
		log("LIC: MOASActivationFile.parseActivationForProduct: IN");
		int nProduct = 0;
		try
		{
			// A missing product attribute gives "0", and unparsable text leaves 0 as well; e.g.
			// product="abc" stays 0 and matches only an application whose product id is 0.
			nProduct = Integer.parseInt(getAttribute(xml, "product", "0"));
		}
		catch (NumberFormatException e)
		{
			// text could not be parsed - do not change license state
		}
		logFormat("LIC: MOASActivationFile.parseActivationForProduct: product=%d", nProduct);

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
		logFormat("LIC: MOASActivationFile.parseLicenses: nKind=%d", nKind);

		// Example: with application product id 12 and license kind 1, product="12" with no kind
		// attribute matches, while product="12" kind="2" does not.
		if (nProduct == application.getProductId() && nKind == application.getLicenseKind())
		{
			setProductFound(true);
			log("LIC: MOASActivationFile.parseActivationForProduct: product found");
		}

		// The entry is skipped to its end whether or not it matched, which leaves the parser where
		// parseRoot's loop expects it.
		skipTag(xml);
		log("LIC: MOASActivationFile.parseActivationForProduct: OUT");
	}

	private void parseActivation(XmlPullParser xml)
	{
		log("LIC: MOASActivationFile.parseActivation: IN");
		int nProduct = 0;
		try
		{
			nProduct = Integer.parseInt(getAttribute(xml, "product", "0"));
		}
		catch (NumberFormatException e)
		{
			// text could not be parsed - do not change license state
		}
		logFormat("LIC: MOASActivationFile.parseActivationForProduct: product=%d", nProduct);

		int nKind = 1;
		try
		{
			nKind = Integer.parseInt(getAttribute(xml, "kind", "1"));
		}
		catch (NumberFormatException e)
		{
			// text could not be parsed - do not change license state
		}
		logFormat("LIC: MOASActivationFile.parseActivation: nKind=%d", nKind);

		if (nProduct == application.getProductId() && nKind == application.getLicenseKind())
		{
			// A matching entry only counts with a non-empty key attribute; an empty key leaves
			// activationFound false, so a later entry can still match.
			String szCode = getAttribute(xml, "key", "");
			// the activation code itself is not written to the log
			logFormat("LIC: MOASActivationFile.parseActivation: code='%s'", szCode.length() > 0 ? "***" : "");

			if (szCode.length() > 0)
			{
				log("LIC: MOASActivationFile.parseActivation: activation found");
				setActivationFound(true);
				setActivationKey(szCode);
			}
		}

		skipTag(xml);
		log("LIC: MOASActivationFile.parseActivation: OUT");
	}

	@Override
	protected XMLFileBaseExt.SynchronizationState performSynchronization() throws IOException
	{
		XMLFileBaseExt.SynchronizationState synchronizationState;

		// The external file is first parsed in find-product mode; the base synchronization runs
		// only if it holds an entry for this application's product and kind.
		if (findProduct(getExternalPath()))
		{
			synchronizationState = super.performSynchronization();
		}
		else
		{
			synchronizationState = XMLFileBaseExt.SynchronizationState.NotSynchronized;
			log("LIC: MOASActivationFile.synchronizeFile: activation file NOT synchronized.");
		}

		return synchronizationState;
	}

	/*
	 * This method reads the given file and returns the activation code. Returns null if no entry was found.
	 */
	public String loadActivation(String baseKey)
	{
		log("LIC: MOASActivationFile.loadActivation: IN");

		String activationKey = null;

		try
		{
			// The mode is set before setFileName because parseRoot reads it to choose
			// parseActivation.
			setMode(Mode.MODE_GETACTIVATIONCODE);

			setFileName(baseKey);

			if (isActivationFound())
			{
				activationKey = getActivationKey();
				// the activation code itself is not written to the log
				logFormat("LIC: MOASActivationFile.loadActivation: code='%s'", activationKey != null ? "***" : null);
			}
		}
		catch (XMLFileException e)
		{
			// Parse failures are logged here instead of propagating, so any error yields a null
			// result.
			logError("Error occurred: " + e.getMessage() + "\n");
		}

		log("LIC: MOASActivationFile.loadActivation: OUT");

		return activationKey;
	}

	/*
	 * This method reads this file and returns the activation code. Returns null if no entry was found.
	 */
	public String loadActivationForFile()
	{
		// Uses the internal path that initFile stored in baseKey.
		return loadActivation(this.baseKey);
	}

	private boolean findProduct(String baseKey)
	{
		boolean productFound = false;

		log("LIC: MOASActivationFile.findProduct: IN");

		try
		{
			setMode(Mode.MODE_FINDPRODUCT);

			// The argument shadows the baseKey field; here it is the external path passed in by
			// performSynchronization.
			setFileName(baseKey);

			productFound = isProductFound();
			logFormat("LIC: MOASActivationFile.findProduct: bProductFound='%b'", productFound);
		}
		catch (XMLFileException e)
		{
			String errorMessage = "Error occurred: " + e.getMessage() + "\n";
			logError(errorMessage);
			log("LIC: " + errorMessage);
		}

		log("LIC: MOASActivationFile.findProduct: OUT");

		return productFound;
	}

	public boolean isActivationFound()
	{
		return this.activationFound;
	}

	public boolean isProductFound()
	{
		return this.productFound;
	}

	public String getBaseKey()
	{
		return this.baseKey;
	}

	public boolean isValid()
	{
		// Depends only on whether the base class sees a file; the parse flags play no part.
		return hasAnyFile();
	}

}
