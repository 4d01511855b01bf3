/*
 * Base for reading and writing one XML file with the XmlPull API. Subclasses register element
 * names and ids through putElement inside initMaps, and supply the root id, the application
 * version, parseElement and, optionally, writeContent. readXml runs initRead, which rebuilds the
 * maps and opens the reader and parser, then parseXml, and finally cleanup. writeFile does the
 * same through initWrite, writeXml and cleanup. The root's version attribute is written from
 * getAppVersion and checked on reading.
 */
package app.persist;

import license.LicenseException;
import app.log.Logger2;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * XML file base class that provides sequential parsing of elements.
 */
public abstract class XmlFileBase {
	public FileReader reader;
	public FileWriter writer;
	public XmlPullParser parser;
	public XmlSerializer serializer;
	public Logger2 logger;
	/**
	 * The two maps mirror each other and are rebuilt by initRead and initWrite. Until one of those
	 * runs they are null.
	 */
	public Map<String, Integer> elementIds;
	public Map<Integer, String> elementNames;

	public String rootName;
	/**
	 * Set from the root's version attribute while reading. It is 0 when the attribute is missing
	 * or not a number.
	 */
	public double fileVersion;

	public XmlFileBase(Logger2 logger) {
		this.logger = logger;
		// Only the stream fields and the version are cleared here. The element maps stay null
		// until initRead or initWrite creates them.
		reset();
	}

	public void writeXml(String fileName) throws LicenseException {
    logDebug("XMLFileBase.writeXml: IN");
    
    try {
      // Requires initWrite to have created the serializer.
      serializer.startDocument("UTF-8", null);
      final String rootName = getElementName(getRootId());
      
      serializer.startTag(null, rootName);
      // String.valueOf of a double gives text such as "2.0", which checkVersion parses back with
      // Double.parseDouble.
      serializer.attribute(null, "version", String.valueOf(getAppVersion()));
      
      writeContent(serializer);      

      serializer.endTag(null, rootName);
      serializer.endDocument();      
      
      // cleanup closes only the FileWriter, not the BufferedWriter around it, so this flush is
      // what moves buffered output into the file.
      serializer.flush();      
    } catch (IOException e) {
      throw new LicenseException(e.getMessage(), e);
    }
    
    logDebug("XMLFileBase.writeXml: OUT");
  }	

	public void putElement(String elementName, int id) {
		// A repeated name or id replaces the earlier entry in that one map only.
		elementIds.put(elementName, id);
		elementNames.put(id, elementName);
	}

	public boolean checkVersion(XmlPullParser p) {
	  boolean result = true;
	  
		try {
			setFileVersion(Double.parseDouble(getAttribute(p, "version", "0")));
		} catch (NumberFormatException e) {
			setFileVersion(0);
		}
				
		// Only integer parts are compared. File 2.7 against app 2.1 gives 2 >= 2 and passes. File
		// 1.9 against app 2.0 gives 1 < 2 and fails. Any higher file value also passes.
		result = (((int) getFileVersion()) >= ((int) getAppVersion()));
		
		return result;
	}

	public void checkRoot(String fileName) throws LicenseException {
		// An unregistered tag name yields -1, which never equals a registered root id unless the
		// root was registered as -1.
		if (getElementId(parser) != getRootId()) {
			throw new LicenseException("The file '" + fileName + "' does not have a valid format.");
		}
		
		logDebug("XMLFileBase.checkRoot: Root found");
	
		if (!checkVersion(parser)) {
			throw new LicenseException("Version of XML file is not valid for application.\n(Application: '" + getAppVersion()
					+ "', File: '" + getFileVersion() + "')");
		}		
		
		logDebug("XMLFileBase.checkRoot: version ok");
	}

	public final void cleanup() throws LicenseException {
		try {
			if (reader != null) {
				reader.close();
			}
			
			if(writer != null) {
			  writer.close();
			}

			logDebug("XMLFileBase.cleanup: file closed'");
		} catch (IOException e) {
			throw new LicenseException(e.getMessage(), e);
		}
	}

	public abstract int getRootId();

	public abstract double getAppVersion();

	public abstract void parseElement(XmlPullParser p) throws LicenseException;

	/**
	 * Writes the content of the root element. Writes nothing by default.
	 */
	public void writeContent(XmlSerializer s) throws LicenseException {
	}

	public abstract void initMaps();

	public String getAttribute(XmlPullParser p, String name, String defaultValue) {
		String result = p.getAttributeValue(null, name);
		
		if (result == null) {
			result = defaultValue;
		}
		
		return result;
	}

	public String getRootName() {
		return rootName;
	}

	public int getElementId(XmlPullParser p) {
		// HashMap.get(null) returns null, so a null name from the parser also maps to -1.
		final Integer result = elementIds.get(p.getName());
		return result == null ? -1 : result.intValue();
	}

	public String getElementName(int id) {
		return elementNames.get(id);
	}

	public double getFileVersion() {
		return fileVersion;
	}

	public void initRead(String fileName) throws LicenseException {
		logFormat("XMLFileBase.initRead: IN; file ='%s'", fileName);
		
		elementIds = new HashMap<String, Integer>();
		elementNames = new HashMap<Integer, String>();
		// The maps are new and empty before initMaps fills them, so ids from an earlier read or
		// write do not carry over.
		initMaps();
		
		reset();
		
		try {
			reader = new FileReader(fileName);
			logDebug("XMLFileBase.initRead: reader created'");
		} catch (FileNotFoundException e) {
			throw new LicenseException(e.getMessage(), e);
		}
        
	    try {
          final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
          // With namespaces on, getAttributeValue(null, name) matches attributes that have no
          // namespace, such as the version attribute.
          factory.setNamespaceAware(true);
          parser = factory.newPullParser();
      	  parser.setInput(new BufferedReader(reader));
      	  logDebug("XMLFileBase.initRead: XML reader initialized'");
        } catch (XmlPullParserException e) {
          throw new LicenseException(e.getMessage(), e);
        }
	}

  public void initWrite(String fileName) throws LicenseException {
    logFormat("XMLFileBase.initWrite: IN; file ='%s'", fileName);
    
    elementIds = new HashMap<String, Integer>();
    elementNames = new HashMap<Integer, String>();
    initMaps();
    
    reset();
    
    try {
      writer = new FileWriter(fileName);
      logDebug("XMLFileBase.initWrite: writer created'");
    } catch (IOException e) {
      throw new LicenseException(e.getMessage(), e);
    }
        
      try {
          final XmlPullParserFactory factory = XmlPullParserFactory.newInstance();
          factory.setNamespaceAware(true);
          serializer = factory.newSerializer();
          serializer.setOutput(new BufferedWriter(writer));
          logDebug("XMLFileBase.initWrite: XML writer initialized'");
        } catch (IOException | XmlPullParserException e) {
          throw new LicenseException(e.getMessage(), e);
        }
  } 
  
  public void readXml(String fileName) throws LicenseException {
		try {
			initRead(fileName);
			parseXml(fileName);
		} finally {
			// Runs even when parsing throws, so the FileReader is closed. An exception from
			// cleanup itself replaces any earlier one.
			cleanup();
		}
	}
  
  public void parseXml(String fileName) throws LicenseException {
    logDebug("XMLFileBase.parseXml: IN");
    
    try {
      // The loop starts from the parser's current event and advances with next until END_DOCUMENT.
      // For each start tag it reaches, checkRoot runs before parseElement, so a tag other than the
      // root there ends reading with a LicenseException.
      for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
        if (eventType == XmlPullParser.START_TAG) {
          checkRoot(fileName);
          parseElement(parser);
        }
      }
    } catch (XmlPullParserException | IOException e) {
      throw new LicenseException(e.getMessage(), e);
    }
    
    logDebug("XMLFileBase.parseXml: OUT");
        
  }

	public void reset() {
		reader = null;
		writer = null;
		parser = null;
	    serializer = null;
		
		fileVersion = 0;
		rootName = "";
	}

	public void writeFile(String fileName) throws LicenseException {
    try {
      initWrite(fileName);
      writeXml(fileName);
    } finally {
      cleanup();
    }
  }  
	
	public void setRootName(String rootName) {
		this.rootName = rootName;
	}

	public void setFileVersion(double fileVersion) {
		this.fileVersion = fileVersion;
	}

	/**
	 * Expects the parser to be on a start tag. It returns positioned on the matching end tag. For
	 * <a><b/></a> starting at a, the events are START b (1), END b (0) and END a (-1), which stops
	 * the loop. It also stops at END_DOCUMENT.
	 */
	public void skipElement(XmlPullParser p) throws LicenseException {
		try {
			int eventType = p.getEventType();
			boolean done = false;
			int tagStack = 0;
	
			while ((!done) && (eventType != XmlPullParser.END_DOCUMENT)) {
				eventType = p.next();
	
				switch (eventType) {
				case XmlPullParser.START_TAG:
					++tagStack;
					break;
				case XmlPullParser.END_TAG:
					if (--tagStack < 0) {
						done = true;
					}
					break;
				default:
				}
			}
		} catch (XmlPullParserException | IOException e) {	  
			throw new LicenseException(e.getMessage(), e);
		}
	}

	/**
	 * logDebug and logFormat both write at info level, and all three helpers do nothing when
	 * logger is null.
	 */
	public void logDebug(String format) {
		if (logger != null) {
			logger.info(format);
		}
	}

	public void logFormat(String format, Object... args) {
		if (logger != null) {
			logger.info(format, args);
		}
	}

	public void logWarn(String format, Object... args) {
		if (logger != null) {
			logger.warning(format, args);
		}
	}
}
