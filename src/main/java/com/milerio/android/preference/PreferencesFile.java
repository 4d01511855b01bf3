package com.milerio.android.preference;

import android.content.Context;

import app.compat.FileUtils;
import app.compat.PropertyGroup;
import app.compat.StorageUtils;
import app.log.Logger2;
import license.LicenseException;
import app.persist.XmlFileBase;

import com.milerio.android.TApplication;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Properties;

import licensing.LicenseProvider;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

/**
 * Reads and writes preferences of a product from and to an XML file.
 */
public class PreferencesFile extends XmlFileBase {
    
    /* Contracts */
    
    public static enum Mode {
        /** invalid mode, no operation defined */
        MODE_INVALID,
        /** Open a file and load all contained preferences. */
        MODE_LOADPREFERENCES,
        /** Open a file and search only for the section matching the Product ID. */
        MODE_FINDPRODUCT
    }

    /* Class Fields */

    public static final Logger2 log = PreferenceManager2.logger;
    

    /* Instance Fields */

    // immutable!
    public final Context context;
    // immutable!
    public final LicenseProvider product;

    // configuration
    public Mode mode;
    public String fileName;
    
    public boolean productFound;
    public boolean preferencesLoaded;
    
    // resolved file
    public File file;
    
    public PropertyGroup preferences;
    
    /* Class Methods */
    
    /**
     * Opens a preferences file from a relative directory while searching multiple locations.
     * The order for searching is as follows:
     * 1) look in cache directory.
     * 2) look in external files directory.
     * 3) use download directory.
     * 
     * @param context
     * @param fileName relative path to file
     * @return
     */
    public static PreferencesFile openAndLocate(TApplication context, String fileName) {
    	// The application is passed twice because it serves both as the Context for directory
    	// lookup and as the LicenseProvider whose product ID selects the XML section.
    	PreferencesFile preferencesFile = new PreferencesFile(context, context);
    	// Clears the found and loaded flags so a fresh object starts with no product section
    	// matched.
    	preferencesFile.reset();
    	preferencesFile.setFileName(fileName);

        // resolve file name to an absolute path and set the field
    	preferencesFile.locateFile();
    	
    	// The mode is still MODE_INVALID here. The file is null only when fileName is null, and it
    	// may point to a path that does not exist yet.
    	return preferencesFile;
    }
    

    /**
     * Opens a preferences file from a path relative to the application cache directory.
     *   
     * @param context
     * @param fileName relative path to file
     * @return
     */
    public static PreferencesFile openInCache(TApplication context, String fileName) {
    	// Same construction as openAndLocate, but only the cache directory is considered.
    	PreferencesFile preferencesFile = new PreferencesFile(context, context);
    	preferencesFile.reset();
    	preferencesFile.setFileName(fileName);
    	
    	// resolve file name to an absolute path and set the field
    	preferencesFile.resolveCacheFile();
    	
    	// The cache path is set even if no file exists there, so a later save creates it in the
    	// cache.
    	return preferencesFile;
    }
    
    /* Instance Methods */
    
    public PreferencesFile(Context context, LicenseProvider product) {
    	// initialize fields with default values.
    	super(log);
    	
    	// initialize immutable fields
    	this.context = context;
		this.product = product;
		
        // Starts as an empty group, so getPreferences returns a group even before anything is
        // loaded.
        this.preferences = new PropertyGroup();
        
        // MODE_INVALID never counts as satisfied in isModeSatisfied. parseElement handles it like
        // MODE_LOADPREFERENCES.
        this.mode = Mode.MODE_INVALID;
    }


    /**
     * Deletes the file just loaded by this object. 
     */
    public void deleteFile() {
    	// fileExists covers both a null file and a missing file. A failed delete is only logged,
    	// never thrown.
    	if (fileExists()) {
    		log.info("PreferencesFile.delete: try to delete file.");
    		if (!file.delete()) {
    			log.warning("Could not delete preferences file '%s'.", file.getAbsolutePath());
    		}
    	}
    }
    
    public Mode getMode() {
		return mode;
	}

    public File getFile() {
		return file;
	}
    
    public String getFileName() {
		return fileName;
	}
    
	/**
     * @return absolute file path
     */
	public String getFilePath() {
		// Requires a resolved file; with a null file this throws NullPointerException.
		return file.getAbsolutePath();
	}

	public PropertyGroup getPreferences() {
		return preferences;
	}

	/**
	 * Resolves the fields property fileName to an absolute path 
	 * considering possible extended storages and store this path in the file property. 
	 */
	public void locateFile() {
		// Search order: an existing cache file wins. Otherwise the external files path is taken
		// even if missing, and the download directory replaces it only if the file really exists
		// there. For example, if nothing exists anywhere, the external path is kept, so a later
		// save writes there.
		File result = null;
		
		if (fileName != null) {
			// prepare cache directories for possible file
			File cacheDir = new File(context.getCacheDir(), fileName);
			
			if (!cacheDir.exists()) {
				// the external file is kept, even if it does not exist
				File externalCacheDir = FileUtils.getExternalFile(context.getApplicationContext(), fileName);
				result = externalCacheDir;
			} else {
				result = cacheDir;
			}

			// Legacy external storage is checked only after both app directories came up empty.
			if (!result.exists() && FileUtils.hasLegacyExternalStorage()) {
				// prepare download directory
				File downloadDir = StorageUtils.getDownloadFile(fileName);
				
				if (downloadDir.exists()) {
					result = downloadDir;
				}
			}
		}
		
		// The result is null only when fileName is null.
		setFile(result);
	}
	
	/**
	 * Resolves the fields property fileName to an absolute path only 
	 * in the cache directory and store this path in the file property. 
	 */
	public void resolveCacheFile() {
		File result = null;
		
		if (fileName != null) {
			result = new File(context.getApplicationContext().getCacheDir(), fileName);
		}
		
		setFile(result);
	}
	
	
	/**
	 * parseElement stops handling product sections once this returns true for the current mode.
	 * Any other mode yields false.
	 */
	public final boolean isModeSatisfied(Mode sampleMode) {
		boolean result;
		switch (sampleMode) {
			case MODE_LOADPREFERENCES: {
				result = this.isPreferencesLoaded();
				break;
			}
			case MODE_FINDPRODUCT: {
				result = this.isProductFound();
				break;
			}
			default: result = false;
		}

		return result;
	}

	public boolean fileExists() {
		return (this.file != null) && this.file.exists();
	}

	public boolean isProductFound() {
		return this.productFound;
	}

	public boolean isPreferencesLoaded() {
		return this.preferencesLoaded;
	}

    
    /**
     * Convenience method for loading preferences.
     * 
     * @return
     * @see #loadPreferences(String)
     */
   	public PropertyGroup loadDefaultPreferences() {
    	// Requires a resolved file; a null file throws NullPointerException here.
    	return loadPreferences(this.file.getAbsolutePath());
    }
    
	/**
     * Loads the preferences from the given file.
     * 
	 * @param filePath
	 * @return
	 */
	public PropertyGroup loadPreferences(String filePath) {
		
		log.debug("PreferencesFile.loadPreferences: IN, File='%s'",filePath);
		
		PropertyGroup result;
		try {
			// Clears first so entries from an earlier load do not mix with this one. The loaded
			// flag is cleared as well, so parseElement reads the matching product section again.
			this.preferences.clear();
			this.setPreferencesLoaded(false);
			setMode(Mode.MODE_LOADPREFERENCES);
			// read the xml file
			this.readXml(filePath);
			// data was properly read, return settings
			result = this.getPreferences();
		}
		catch (LicenseException licEx) {
			// On failure, an empty new group is returned rather than the partly filled field, and
			// the message is kept through setRootName instead of being thrown.
			result = new PropertyGroup();
			this.setRootName("Error occurred: " + licEx.getMessage() + "\n");
		}

		log.debug("PreferencesFile.loadPreferences: OUT");
		
		return result;
	}
	
	public void parseGroup(XmlPullParser parser, PropertyGroup currentAttrGroup, boolean bParseName) throws LicenseException {
		log.debug("PreferencesFile.parseGroup: IN");
		try {
			if (bParseName) {
				// In a nested group the name attribute is mandatory; a missing or empty name
				// aborts the whole parse.
				currentAttrGroup.setName(getAttribute(parser,"name",""));
				if (currentAttrGroup.getName().length() == 0) {
					throw new LicenseException("Empty group name not allowed!");
				}
			}
		
			// Nested settings and groups consume their own end tags, so the first END_TAG seen
			// here closes this group.
			boolean endOfNetwork = false;
			int eventType = parser.getEventType();
			
			while (!endOfNetwork && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				switch (eventType) {
				case XmlPullParser.START_TAG: {
					int id = this.getElementId(parser);
					switch (id) {
					// Ids come from initMaps: 3 is "setting" and 2 is "group". Anything else is
					// skipped with its children.
					case 3:
						parsePreference(parser, currentAttrGroup.getProperties());						
						break;
					case 2: {
						PropertyGroup pg = new PropertyGroup();
						// The child is parsed completely before it is attached, so children keep
						// document order.
						parseGroup(parser, pg, true);
						currentAttrGroup.addChild(pg);
						break;
					}
					default:
						skipElement(parser);
					}
					break;
				}
				case XmlPullParser.END_TAG:
					endOfNetwork = true;
					break;
				}
			}

		} catch (XmlPullParserException xmpEx) {
			// Parser and I/O errors are wrapped so callers only have to handle LicenseException.
			throw new LicenseException(xmpEx.getMessage(),xmpEx);
		} catch (IOException ioEx) {
			throw new LicenseException(ioEx.getMessage(),ioEx);
		}
		
		log.debug("PreferencesFile.parseGroup: OUT");
	}

	/**
	 * Parses a single &lt;setting&gt; element.
	 * 
	 * @param parser The Xml parser instance.
	 * @param properties The target properties to fill.
	 * @throws LicenseException
	 */
	public final void parsePreference(XmlPullParser parser, Properties properties) throws LicenseException {
		log.debug("PreferencesFile.parsePreference: IN");

		// A setting without a name is still consumed up to its end tag, but it is not stored.
		String strName = this.getAttribute(parser,"name","");
		String strValue = "";
		try {
			boolean endOfNetwork = false;
			int eventType = parser.getEventType();
			while (!endOfNetwork && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();
				switch (eventType) {
				case XmlPullParser.TEXT:					
					// An empty element leaves the value as the empty string.
					strValue = parser.getText();
					break;
				case XmlPullParser.END_TAG:
					endOfNetwork = true;
					break;
				}
			}
			
			if (strName.length() > 0) {
				// A repeated name replaces the earlier value, so the last occurrence wins.
				properties.put(strName, strValue);
			}
			
			log.debug("PreferencesFile.parsePreference: NAME/VALUE='%1$s/%2$s'",strName,strValue);
		} catch (XmlPullParserException xmpEx) {
			throw new LicenseException(xmpEx.getMessage(),xmpEx);
		} catch (IOException ioEx) {
			throw new LicenseException(ioEx.getMessage(),ioEx);
		}
		
		log.debug("PreferencesFile.parsePreference: OUT");
	}
	
	public final void parsePreferences(XmlPullParser parser) throws LicenseException {
		log.debug("PreferencesFile.parsePreferences: IN");
		int productId = 0;
		try {
			// A missing or non-numeric product attribute yields 0. Such a section matches only a
			// device whose product ID is 0.
			productId = Integer.parseInt(this.getAttribute(parser, "product", "0"));
		} catch (NumberFormatException e) {
			// the productId default value was set above
		}
		// check if product id matches
		if (productId == this.product.getLicenseTier()) {
			// the right product section was found, parse content and exit
			
			// read the settings section, if present,
			// add remaining settings below them
			this.parseGroup(parser, getPreferences(), false);
			// Set only after parsing succeeds. Once set, later sections are skipped, so the first
			// matching section wins.
			this.setPreferencesLoaded(true);
		} else {
			// Non-matching sections are skipped whole, including nested groups.
			skipElement(parser);
		}
		
		log.debug("PreferencesFile.parsePreferences: OUT");
	}
	
	public final void parseProductHeader(XmlPullParser parser) throws LicenseException {

		int productId = 0;
		try {
			productId = Integer.parseInt(this.getAttribute(parser, "product", "0"));
		} catch (NumberFormatException e) {
			// the productId default value was set above
		}
		if (productId == this.product.getLicenseTier()) {
			// the right product section was found, exit
			this.setProductFound(true);			
		}
		// skip this section element and all sub elements
		this.skipElement(parser);
	}
	
    public void savePreferences(PropertyGroup attrGroup) {
    	// Requires a resolved file; a null file throws NullPointerException.
    	saveToFile(this.file.getAbsolutePath(), attrGroup);
    }
    
	public void saveToFile(String filePath, PropertyGroup attrGroup) {
		
		log.debug("PreferencesFile.savePreferences: IN, File='%s'",filePath);
		
		try {
			// The given group becomes the preferences field itself, with no copy, so later edits
			// by the caller affect this object.
			setPreferences(attrGroup);
			// write the xml file
			this.writeFile(filePath);
			// file was properly written
		} catch (LicenseException e) {
			// Write errors are not thrown; they are only recorded through setRootName.
			this.setRootName("Error occurred: " + e.getMessage() + "\n");
		}
		
		log.debug("PreferencesFile.savePreferences: OUT");
	}
	
	
	public final void setFile(File file) {
		this.file = file;
	}
	
	public final void setFileName(String fileName) {
		this.fileName = fileName;
	}
	
	public void setMode(Mode mode) {
		this.mode = mode;
	}

	public final void setProductFound(boolean productFound) {
		this.productFound = productFound;
	}

	public void setPreferencesLoaded(boolean preferencesLoaded) {
		this.preferencesLoaded = preferencesLoaded;
	}

	public void setPreferences(PropertyGroup prefGroup) {
		this.preferences = prefGroup;
	}

	/**
	 * Writes an attribute group and its child groups.
	 * 
	 * @param attrGroup
	 * @throws LicenseException
	 */
	public void writeGroup(XmlSerializer serializer, PropertyGroup attrGroup, int nIndex, boolean bWriteTag) throws LicenseException {
		log.debug("PreferencesFile.writeGroup: IN");
		try {
			String name = null;
			// The root group is written without its own tag (bWriteTag false), so its settings sit
			// directly inside the product section.
			if (bWriteTag) {
				// write the group element
				name = getElementName(2);
				serializer.startTag(null, name);
				if (attrGroup.getName() == null || attrGroup.getName().length() == 0) {
					throw new LicenseException("A sub group may not have an empty name.");
				}
				
				serializer.attribute(null, "name", attrGroup.getName());
				serializer.attribute(null, "index", String.valueOf(nIndex));
			}
			
			// the attributes
			Properties set = attrGroup.getProperties();
			// Every key must be a String; any other key type makes toArray throw
			// ArrayStoreException.
			String[] names = (set.keySet()).toArray(new String[0]);
			// Properties iterate in hash order. Sorting keeps the written file stable, for example
			// "a" before "b" on every save.
			Arrays.sort(names);
			for (String name2 : names) {
				writePreference(serializer, name2, set.getProperty(name2));
			}
			
			// the child groups
			for (int i=0; i<attrGroup.childCount(); i++) {
				PropertyGroup group = attrGroup.getChild(i);
				// Children are indexed from 1; the untagged root uses 0. parseGroup does not read
				// the index, so order comes from document position.
				writeGroup(serializer, group, i+1, true);
			}
			
			if (bWriteTag) {
				// close the group element
				serializer.endTag(null, name);
			}
		} catch (IOException io) {
			// error writing data to output stream
			throw new LicenseException(io.getMessage(),io);
		}
		log.debug("PreferencesFile.writeGroup: OUT");
	}

	/**
	 * Writes a preference value.
	 * 
	 * @param serializer
	 * @param name
	 * @param value
	 * @throws LicenseException
	 */
	public final void writePreference(XmlSerializer serializer, String name, String value) throws LicenseException {

		log.debug("PreferencesFile.writePreference: IN");
		try {
			// write the preference element
			String elemName = getElementName(3);
			serializer.startTag(null, elemName);
			
			serializer.attribute(null, "name", name);
			serializer.text(value);
			
			// close the preference element
			serializer.endTag(null, elemName);
			
		} catch (IllegalArgumentException iae) {
			// Serializer state and argument errors are wrapped like I/O errors.
			throw new LicenseException(iae.getMessage(), iae);
		} catch (IllegalStateException ise) {
			throw new LicenseException(ise.getMessage(), ise);
		} catch (IOException io) {
			// error writing data to output stream
			throw new LicenseException(io.getMessage(),io);
		}

		log.debug("PreferencesFile.writePreference: OUT");
	}
	
	/**
	 * Writes the preferences section of the XML file. 
	 * 
	 * @param serializer
	 * @throws LicenseException
	 */
	public final void writePreferences(XmlSerializer serializer) throws LicenseException {

		log.debug("PreferencesFile.writePreferences: IN");
		try {
			// write the preferences element
			String elem = getElementName(1);
			serializer.startTag(null, elem);
			
			// Tags the section with this device's product ID, which parsePreferences and
			// parseProductHeader match on reading.
			serializer.attribute(null, "product",String.valueOf(this.product.getLicenseTier()));
			
			// Written untagged to mirror parseGroup(parser, group, false) on reading.
			writeGroup(serializer, this.getPreferences(), 0, false);
			
			// close the preferences element
			serializer.endTag(null, elem);
		} catch (IllegalArgumentException iae) {
			throw new LicenseException(iae.getMessage(), iae);
		} catch (IllegalStateException ise) {
			throw new LicenseException(ise.getMessage(), ise);
		} catch (IOException io) {
			// error writing data to output stream
			throw new LicenseException(io.getMessage(),io);
		}

		log.debug("PreferencesFile.writePreferences: OUT");
	}

	@Override
	public void initMaps() {
		// These ids are hard-coded in the parse and write methods; renumbering them means changing
		// those literals as well.
		putElement("preference_file",0);
		putElement("milerio_preferences",1);
		putElement("group",2);
		putElement("setting",3);
	}

	@Override
	public void parseElement(XmlPullParser parser) throws LicenseException {
		
		log.debug("PreferencesFile.parseRoot: IN");
		
		try {

			int eventType = parser.getEventType();
			boolean elementsLeft = true;
			while (elementsLeft && eventType != XmlPullParser.END_DOCUMENT) {
				eventType = parser.next();

				switch (eventType) {
				case XmlPullParser.START_TAG: {
					int id = getElementId(parser); 
					Mode currentMode = getMode();
					
					// check if beginning of a known element occurred
					if (id == 1 && !isModeSatisfied(currentMode)) {
						switch (currentMode) {
							case MODE_FINDPRODUCT:
								parseProductHeader(parser);
								break;
		
							// Every mode other than MODE_FINDPRODUCT, including MODE_INVALID,
							// loads preferences.
							default:
								parsePreferences(parser);
								break;
						}
					} else {
						// unknown or not needed element found, skip it
						this.skipElement(parser);
					}
					
					break;
				}
				case XmlPullParser.END_TAG:
					// The first END_TAG at this level is the root's closing tag.
					elementsLeft = false;
					break;
				}
			}
		} catch (XmlPullParserException xmpEx) {
			throw new LicenseException(xmpEx.getMessage(),xmpEx);
		} catch (IOException ioEx) {
			throw new LicenseException(ioEx.getMessage(),ioEx);
		}
		
		log.debug("PreferencesFile.parseRoot: OUT");
	}

	@Override
	public void reset() {
    	// reset the status to false, since no product has been found yet
    	this.preferencesLoaded = false;
		this.productFound = false;
		
		super.reset();
	}
	
	@Override
	public void writeContent(XmlSerializer serializer) throws LicenseException {
		writePreferences(serializer);
	}

	@Override
	public int getRootId() {
		// 0 is the "preference_file" id from initMaps.
		return 0;
	}


	@Override
	public double getAppVersion() {
		return 1d;
	}
}
