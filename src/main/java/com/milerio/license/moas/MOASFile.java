package com.milerio.license.moas;

import com.milerio.commons.xml.XMLFile;
import com.milerio.commons.xml.XMLFileException;

import java.io.File;
import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

/*****************************************************************************************
 * Custom implementation of {@link XMLFile}
 ****************************************************************************************/
public class MOASFile extends XMLFile
{
	/**
	 * MODE TYPE
	 */
	private enum E_Mode
	{
		MODE_INVALID, MODE_GETLICENSE, MODE_FINDPRODUCT;
	}

	/*************************************************************************************
	 * ++++++++++++++++++++++++++++++ MEMBERS AND METHODS ++++++++++++++++++++++++++++++*
	 ************************************************************************************/

	/**
	 * PRIVATE MEMBERS
	 */
	private E_Mode mode;
	private com.milerio.commons.product.ProductInfo productInfo;
	private String licenseHash;
	private boolean licenseFound;
	boolean deviceMatched;
	String licenseeId;
	private boolean productFound;
	public String filePath;

	/**
	 * CONSTRUCTORS
	 */
	protected MOASFile(final com.milerio.commons.product.ProductInfo info, final String filePath, final com.milerio.commons.logger.Logger log) {
		super(log); // init generic logger
		this.productInfo = info;
		this.filePath = filePath;
	}

	/**
	 * [METHOD] getLicense
	 * <p>
	 * Extract a valid license for this product from the Base License file(s).
	 * @return String(base license) or null
	 **********************************************************************************/
	public String getLicense(final String addFileName)
	{
		String baseLicense = null;
		try
		{
			this.mode = E_Mode.MODE_GETLICENSE;
			this.parseFile(addFileName); // calls underlying parse
			if (this.licenseFound)
			{
				baseLicense = this.licenseHash;
			}
		}
		catch (final XMLFileException ex)
		{
			this.errorMessage = "Error occurred: "+ex.getMessage()+"\n";
		}
		return baseLicense;
	}

	/**
	 * [METHOD] hasProduct
	 * <p>
	 * Checks the Available Products file for a valid product/edition combination
	 * @return true if the specified product is available in any of the available files
	 **********************************************************************************/
	public final boolean hasProduct(final String addFileName)
	{
		boolean found = false;
		try
		{
			this.mode = E_Mode.MODE_FINDPRODUCT;
			this.parseFile(addFileName); // calls underlying parse
			found = this.productFound;
		}
		catch (final XMLFileException ex)
		{
			this.errorMessage = "Error occurred: "+ex.getMessage()+"\n";
		}
		return found;
	}

	/**
	 * [METHOD] reset
	 * <p>
	 * adapted Implementation
	 **********************************************************************************/
	@Override
	protected final void reset()
	{
		/* initialize members */
		this.licenseFound = false;
		this.deviceMatched = true;
		this.productFound = false;
		this.licenseHash = null;
		this.licenseeId = null;

		// Call super implementation
		super.reset();
	}

	/**
	 * [METHOD] parse
	 * <p>
	 * adapted Implementation
	 **********************************************************************************/
	@Override
	protected final void parse(final XmlPullParser xpp) throws XMLFileException
	{
		try
		{
			// Parsing goes on until the end tag of the current level is encountered
			int eventType = xpp.getEventType();
			int next;
			int prodNo, prodKind;
			boolean finished = false;
			boolean alreadyFound;
			int treeLevel;
			while (!finished && (eventType != XmlPullParser.END_DOCUMENT))
			{
				// let the XmlPullParser handle everything
				next = xpp.next();
				switch (next)
				{
					case XmlPullParser.END_DOCUMENT:
					break;
					case XmlPullParser.START_TAG:
						// Forward the control to the correct parsing node
						treeLevel = getTreeLevel(xpp);
						switch (this.mode)
						{
							case MODE_FINDPRODUCT:
								alreadyFound = this.productFound;
								break;
							case MODE_GETLICENSE:
								alreadyFound = this.licenseFound;
								break;
							default:
								alreadyFound = false;
								break;
						}
						// tree level 1: "milerio_license_list"
						if ((treeLevel == 1) && !alreadyFound)
						{
							switch (this.mode)
							{
								case MODE_FINDPRODUCT:
								{
									prodNo = 0;
									String prodno_attr = getAttribute(xpp, "product", "0");
									try {
										prodNo = Integer.parseInt(prodno_attr);
									} catch (NumberFormatException e) {
									}
									prodKind = 1;
									String prodkind_attr = getAttribute(xpp, "kind", "1");
									try {
										prodKind = Integer.parseInt(prodkind_attr);
									} catch (NumberFormatException e) {
									}
									if ((prodNo == this.productInfo.getProductNumber())
											&& (prodKind == this.productInfo.getProductKind()))
									{
										this.productFound = true;
									}
									skipElement(xpp);
									break;
								}
								case MODE_GETLICENSE:
								default:
								{
									prodNo = 0;
									String prodno_attr = getAttribute(xpp, "product", "0");
									try {
										prodNo = Integer.parseInt(prodno_attr);
									} catch (NumberFormatException e) {
									}
									prodKind = 1;
									String prodkind_attr = getAttribute(xpp, "kind", "1");
									try {
										prodKind = Integer.parseInt(prodkind_attr);
									} catch (NumberFormatException e) {
									}
									if ((prodNo == this.productInfo.getProductNumber())
											&& (prodKind == this.productInfo
													.getProductKind()))
									{
										// branch down the tree
										int branch_event = xpp.getEventType();
										int branch_next;
										boolean branch_finished = false;
										while (!branch_finished && (branch_event != XmlPullParser.END_DOCUMENT))
										{
											branch_next = xpp.next();
											switch (branch_next)
											{
												case XmlPullParser.START_TAG:
												{
													// tree level 2: "license"
													if ((getTreeLevel(xpp) == 2) && !this.licenseFound)
													{
														final String encID = getAttribute(xpp, "device_id", "");
														String lic = this.getAttribute(xpp,
																"licensee_id", "");
														// NULL value is possible
														final String encLID = lic;
														// Validate the licensee or the device
														final String deviceId = this.productInfo.getDeviceId();
														final String alternativeDeviceId = this.productInfo.getAlternativeDeviceId();
														final String legacyDeviceId = this.productInfo.getLegacyDeviceId();
														final boolean matchesDevice = ((deviceId != null) && deviceId
																.equals(encID))
																|| ((alternativeDeviceId != null) && alternativeDeviceId
																		.equals(encID))
																|| ((legacyDeviceId != null) && legacyDeviceId
																		.equals(encID));
														// Handle NULL-String
														final boolean matchesLic = (lic != null) && !lic.equals("");
														if (matchesDevice || matchesLic)
														{
															String hash = getAttribute(xpp, "hash", "");
															if (hash.length() > 0)
															{
																this.licenseFound = true;
																this.licenseHash = hash;
																this.deviceMatched = matchesDevice;
																this.licenseeId = encLID;
															}
														}
													}
													skipElement(xpp);
													break;
												}
												case XmlPullParser.END_TAG:
												{
													branch_finished = true;
													break;
												}
												default:
												{
													break;
												}
											}
											branch_event = branch_next;
										}
									}
									else
									{
										skipElement(xpp);
									}
									break;
								}
							}
						}
						else
						{
							skipElement(xpp);
						}
						break;
					case XmlPullParser.END_TAG:
						finished = true;
						break;
					default:
					break;
				} // Tree event types.
				// Set the next Event Type to the retrieved one
				eventType = next;
			}
		}
		catch (XmlPullParserException | IOException ex)
		{
			throw new XMLFileException(ex.getMessage(), ex);
		}
	}

	/**
	 * [METHOD] defineElements
	 * <p>
	 * adapted Implementation
	 **********************************************************************************/
	@Override
	protected final void defineElements()
	{
		/*
		 * Defines the mapping of the XML nodes to their tree levels within the file.
		 */
		this.defineNode("license_file", 0);
		this.defineNode("milerio_license_list", 1);
		this.defineNode("license", 2);
	}

	public  void setFilePath(String filePath) {
		this.filePath = filePath;
	}
	
	public boolean isFilePresent() {

		if(filePath != null) {
			File f = new File(filePath);
			if(f.exists()) {
				return true;
		}
		}
		return false;
	}
}
