package com.milerio.android.preference;

import android.content.Context;
import android.preference.PreferenceManager;

import app.compat.PropertyGroup;
import app.log.Logger2;
import app.prefs.DefaultedPreferenceStore;
import app.prefs.InvalidValueException;
import app.prefs.PreferenceSource;
import app.prefs.SharedPreferencesStore;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Common implementation for all preference filter used by the application.
 * 
 */
public abstract class BasePreferencesFilter implements PreferenceSource {

	/* Enumerations */
	
	/**
     * Enumeration of possible types of a field to be filtered.
     *
     */
	public static enum DataType {
		DT_UNKNOWN,
		DT_BOOLEAN,
		DT_FLOAT,
		DT_INT,
		DT_LONG,
		DT_STRING,
		DT_STRINGSET,
		DT_STRINGSET_API_V11,
		DT_TIME
	}
	
	/* Class Helper Classes */

	/**
	 * Data Holder for a field to be filtered.
	 */
	public class FieldInfo {
		
		/* Fields */
		
		public DataType dataType;		
		public String defaultValue;


		/* Constructors */

		public FieldInfo(String name, DataType dataType, String defaultValue) {
			// The name is not stored; the key in the fields map identifies the field.
			this.dataType = dataType;
			this.defaultValue = defaultValue;
		}

		/**
		 * @return the data type of this field.
		 */
		public DataType getDataType() {
			return this.dataType;
		}

		/**
		 * @return the default value of this field, or {@code null}
		 * if the field contains no default value.
		 */
		public String getDefaultValue() {
			return this.defaultValue;
		}
	}
	
	/* Class Fields */
	
	public static Logger2 log = PreferenceManager2.logger;
	
	
	/* Instance Fields */

	public String filterName;
	
	/** 
	 * Mapping between field keys and their {@link FieldInfo}.
	 */
	public Map<String, FieldInfo> fields;
	
	/** 
	 * A {@link Set} of <b>all field keys</b> used by the filter.
	 * Cache is filled on first call of {@link #getKeys()}.
	 */
	public Set<String> fieldNameCache;
	
	/** 
	 * The key of a field in the SharedPreferences holding the 
	 * source version of this preferences filter.
	 * */
	public String versionFieldName;
	
	/** 
	 * The version of this preferences filter.
	 * */
	public int version;
	
	/**
	 * Holds the IDs of all Xml elements that are
	 * associated with this filters.
	 */
	public Set<Integer> productIds;
	
	/* Class Methods */

	/**
	 * Assumes and builds a key path where some keyPrefix contains keys following 
	 * the structure of the internal preferences. 
	 * 
	 * @param keyPrefix
	 * @param fieldName
	 * @return
	 */
	public static String combineKeys(String keyPrefix, String fieldName) {
		// Example: combineKeys("scan", "beep") returns "scan.beep". A null prefix yields
		// "null.beep".
		return keyPrefix + "." + fieldName;
	}

	public static Logger2 getLog() {
		return log;
	}
	
	/* Instance Methods */
	
	/**
	 * Constructor, without version management.
	 * 
	 * @param filterName
	 * @deprecated use {@link #BasePreferencesFilter(String, String, int)} instead.
	 */
	@Deprecated
	public BasePreferencesFilter(String filterName) {

		this.filterName = filterName;
		this.fields = new HashMap<String, BasePreferencesFilter.FieldInfo>();
		this.fieldNameCache = new HashSet<String>();
		// Placeholder values only. Unlike the versioned constructor, no field is registered for
		// the version.
		this.versionFieldName = "<not set>";
		this.version = -1;
		this.productIds = new HashSet<Integer>();
		
	}

	/**
	 * Constructor, with version management support.
	 * 
	 * @param filterName The name of the filter, used in error messages.
	 * @param versionFieldName The name of the field holding the versionIndex info.
	 * @param version The version of preference filter.
	 */
	public BasePreferencesFilter(String filterName, String versionFieldName, int version) {
		this.filterName = filterName;
		this.fields = new HashMap<String, BasePreferencesFilter.FieldInfo>();
		this.fieldNameCache = new HashSet<String>();
		this.versionFieldName = versionFieldName;
		this.version = version;
		this.productIds = new HashSet<Integer>();
		
		try {
			// The version becomes a regular DT_INT field whose default is the current version, so
			// it is exported and imported like any other field.
			this.addFieldWithDefault(this.versionFieldName, DataType.DT_INT, String.valueOf(this.version));
		} catch (InvalidValueException e) {
			log.errorThrowable("Internal Error: Cannot create version info field '%s'.", e, this.versionFieldName);
		}
	}
	
	/**
	 * Overwrite this method in derived classes to export special fields
	 * which cannot be imported or exported by this generic implementation.
	 * 
	 * @param prefs The internal preference store to export from.
	 * @param rootGroup the root property group to use for the export.
	 */
	public void exportCustomFields(DefaultedPreferenceStore prefs, PropertyGroup rootGroup) {
		// nothing to do here
	}

	/**
	 * Overwrite this method in derived classes to import special fields
	 * which cannot be imported or exported by this generic implementation.
	 * 
	 * @param rootGroup The root property group from which to import.
	 * @param prefs The internal preference store to import into.
	 */
	public void importCustomFields(PropertyGroup rootGroup, DefaultedPreferenceStore prefs) {
		// nothing to do here
	} 
	
	/**
	 * Adds a field to this filter.
	 * 
	 * @param key
	 */
	public final void addField(String key, DataType dataType) throws InvalidValueException {
		// Duplicate keys are rejected. Fields added after the first getKeys() call are missing
		// from the key cache unless the cache was still empty.
		if (this.fields.containsKey(key)) {
			throw new InvalidValueException("Internal Exception: Preference filter '" + this.filterName + "' already contains field '"
					+ key + "'.");
		} else {
			this.fields.put(key, new FieldInfo(key, dataType, null));
		}
	}

	/**
	 * Adds a field with a default value to this filters list of known fields.
	 * 
	 * @param key The key of the field.
	 * @param dataType The value type of the field.
	 * @param defaultValue The value to use as default for when this filter is newly created.
	 * @throws InvalidValueException Thrown if the field is already known.
	 */
	public final void addFieldWithDefault(String key, DataType dataType, String defaultValue) throws InvalidValueException {
		if (this.fields.containsKey(key)) {
			throw new InvalidValueException("Internal Exception: Preference filter '" + this.filterName + "' already contains field '"
					+ key + "'.");
		} else {
			this.fields.put(key, new FieldInfo(key, dataType, defaultValue));
		}
	}
	
	
	/**
	 * Overwrite this method in derived classes to perform special actions
	 * after the import was done.
	 */
	public void afterImport() {
		// nothing to do here
	} 

	/**
	 * Overwrite this method in derived classes to perform special actions
	 * after the export was done.
	 */
	public void afterExport() {
		// nothing to do here
	}

	
	
	@Override
	public void attachStore(DefaultedPreferenceStore prefs) {
		// Both checks run before upgradeInternal, so a migration cannot change whether the version
		// gets written. An empty store is never migrated, but still gets the version stamp.
		boolean upgrade = this.needsMigration(prefs);
		boolean writeVersion = (this.readVersionFromStore(prefs) != this.getVersion());
		
		if (upgrade) {
			// version change detected in the stored preferences
			this.upgradeInternal(prefs);
		}
		
		if (writeVersion) {
			this.writeVersionToField(prefs);
		}
	}
	
	@Override
	public String getName() {
		return this.filterName;
	}

	/**
	 * @return set of product IDs associated with 
	 * Xml elements containing preference data to
	 * be read and written.
	 */
	public Set<Integer> getProductIds() {
		return this.productIds;
	}
	
	/**
	 * @return {@link #version}.
	 */
	public final int getVersion() {
		return this.version;
	}

	/**
	 * @return {@link #versionFieldName}.
	 */
	public final String getVersionFieldName() {
		return this.versionFieldName;
	}
	
	/**
	 * @param properties The properties from which to import.
	 * @return True if a data upgrade is required, false otherwise.
	 */
	public boolean isUpgradeNeeded(Properties properties) {
		int fileVersion = this.readVersionFromProperties(properties);
		int readerVersion = this.getVersion();
		// An empty set never needs an upgrade. A non-empty set without a version reads -1 and
		// always differs. Example: file 2, reader 3 gives true.
		return ((fileVersion != readerVersion) && (!properties.isEmpty()));
	}

	/**
	 * @param prefs The internal preference store.
	 * @return True if a data upgrade is required, false otherwise.
	 */
	public boolean needsMigration(DefaultedPreferenceStore prefs) {
		int fileVersion = this.readVersionFromStore(prefs);
		int readerVersion = this.getVersion();
		return ((fileVersion != readerVersion) && (prefs.size2() > 0));
	}

	/**
	 * Read the version info. if available and return.
	 * 
	 * @param properties The properties from which to import.
	 * @return the version number found or -1 when version indicator was not found.
	 */
	public int readVersionFromProperties(Properties properties) {
		int version = -1;
		
		try {
			// Both a missing key and a non-numeric value result in -1.
			String s = properties.getProperty(this.getVersionFieldName(), "-1");
			version = Integer.parseInt(s);
		} catch (NumberFormatException e) {
			// the property is not a number;
			// the default -1 was set above
		}
		
		return version;
	}
	
	public int readVersionFromStore(DefaultedPreferenceStore prefs) {
		return prefs.getIntegerOrNull(this.getVersionFieldName(), -1); 
	}

	/**
	 * Adds a product ID related to this filter.
	 * 
	 * @param productId The ID of the product this filter is used in.
	 */
	public final void addProductId(int productId) {
		// Duplicate IDs are ignored by the set.
		this.productIds.add(productId);
	}

	/**
	 * Overwrite this method in derived classes to upgrade internal fields,
	 * like the internal version indicator field.
	 * 
	 * @param prefs The internal preference store.
	 */
	public void upgradeInternal(DefaultedPreferenceStore prefs) {
		// nothing to do here
	} 

	/**
	 * Overwrite this method in derived classes to upgrade the source data,
	 * like the internal version indicator field, whenever a version upgrade is required.
	 * <br>
	 * This method does not handle changed groups order, removed or added groups in the settings file.
	 * 
	 * @param properties The property group to use.
	 */
	public void upgradeFromFile(Properties properties) {
		// nothing to do here
	} 
	
	/**
	 * Sets the default values of all preference resources
	 * associated with this filter.
	 * 
	 * @param context the context to use.
	 */
	@Override
	public void initialize(Context context) {
		for (Integer curProductId : this.getProductIds()) {
			// Each product ID is used as the preferences XML resource. With readAgain true,
			// defaults are applied on every call, while values already stored are kept.
			PreferenceManager.setDefaultValues(context, curProductId, true);
		}
	} 
	
	/**
	 * {@inheritDoc}<br>
	 * <br>
	 * This default implementation performs automatic conversions
	 * from {@link SharedPreferences} to {@link PropertyGroup}.
	 * No conversion of field names is performed.
	 * Overwrite for changed field names or formats.
	 * <br>
	 * Layout of the generated preferences set:<br>
	 * <ol>
	 * <li>regular fields<br>
	 * Plain storage of the keys, whereby key values not found in the
	 * {@link SharedPreferences} are filled with the previously defined default value. 
	 * <li>special fields, that need to be persisted by custom code<br>
	 * Delegated to main application by calling {@link #exportCustomFields(DefaultedPreferenceStore, PropertyGroup)}.
	 * </ol>
	 * 
	 * @see #exportCustomFields(DefaultedPreferenceStore, PropertyGroup)
	 */
	@Override
	public void writeTo(DefaultedPreferenceStore prefs, PropertyGroup rootGroup) {
		// prepare external properties group
		log.debug("PreferencesFilter_Base.fromInternalToFile: IN");
		Set<String> allKeys = this.getKeys();
		Properties properties = rootGroup.getProperties();
		// Values are read from the wrapped SharedPreferences, while the presence check uses prefs
		// itself.
		SharedPreferencesStore store = new SharedPreferencesStore(prefs.getPreferences());
		
		// write values from preferences set into property set
		for (String keyName : allKeys) {
			
			if (prefs.contains(keyName)) {
				FieldInfo fi = this.fields.get(keyName);
				
				if (fi != null) {
					log.debug("PreferencesFilter_Base.fromInternalToFile: FIELD: '%1$s', DT: '%2$s'", keyName, fi.getDataType());
					
					// A stored value that reads back as null is exported as the empty string.
					String value = "";
					switch (fi.getDataType()) {
						case DT_STRING: {
							String storedValue = store.getRawString(keyName);
							
							if (storedValue != null) {
								value = storedValue;
							}
							
							properties.setProperty(keyName, value);
							break;
						}
						
						case DT_LONG: {
							String storedValue = store.getPlainString(keyName);
							
							if (storedValue != null) {
								value = storedValue;
							}
							
							properties.setProperty(keyName, value);
							break;
						}
						case DT_INT: {
							String storedValue = store.getCustomString(keyName);
							
							if (storedValue != null) {
								value = storedValue;
							}
							
							properties.setProperty(keyName, value);
							break;
						}
						case DT_BOOLEAN: {
							String storedValue = store.getBooleanString(keyName);
							
							if (storedValue != null) {
								value = storedValue;
							}
							
							properties.setProperty(keyName, value);
							break;
						}
						case DT_TIME: {
							String storedValue = store.getStoredString(keyName);
							
							if (storedValue != null) {
								value = storedValue;
							}
							
							properties.setProperty(keyName, value);
							break;
						}
						case DT_FLOAT: {
							String storedValue = store.getStringOrNull(keyName);
							
							if (storedValue != null) {
								value = storedValue;
							}
							
							properties.setProperty(keyName, value);
							break;
						}
						case DT_STRINGSET_API_V11: {
							String storedValue = store.getStringSet(keyName);
							
							if (storedValue != null) {
								value = storedValue;
							}
							
							properties.setProperty(keyName, value);
							break;
						}
						case DT_STRINGSET: {
							String storedValue = store.getMultiSelect(keyName);
							
							if (storedValue != null) {
								value = storedValue;
							}
							
							properties.setProperty(keyName, value);
							break;
						}
						// Stored fields of unknown type are not exported at all.
						case DT_UNKNOWN:
						default:
							// ignore unclassified fields and values
					}
				}
				
			} else if (this.fields.containsKey(keyName)) {
				// the key has no stored value, but a default value was defined
				// fill the properties with the default value
				FieldInfo fi = this.fields.get(keyName);
				// Fields without a stored value and without a default are left out of the file.
				if ((fi != null) && (fi.getDefaultValue() != null)) {
					properties.setProperty(keyName, fi.getDefaultValue());
				}
			}
		}
		
		log.debug("PreferencesFilter_Base.fromInternalToFile: standard fields copied");
		
		// for other fields, overwrite the method exportCustomFields in a derived class
		this.exportCustomFields(prefs, rootGroup);
		
		log.debug("PreferencesFilter_Base.fromInternalToFile: custom fields copied");
		
		// do stuff delegated to the application
		this.afterExport();
		
		log.debug("PreferencesFilter_Base.fromInternalToFile: OUT");
	} 
	
	/**
	 * {@inheritDoc}<br>
	 * <br>
	 * This default implementation performs automatic conversions
	 * from {@link PropertyGroup} to {@link SharedPreferences}.
	 * No conversion of field names is performed.
	 * Overwrite for changed field names or formats.
	 * <br>
	 * If the input file was written by an older version of the application, 
	 * it may need to be upgraded, which is performed in the method {@link #upgradeFromFile(Properties)}.
	 * 
	 * @see #importCustomFields(PropertyGroup, DefaultedPreferenceStore)
	 */
	@Override
	public void readFrom(PropertyGroup rootGroup, DefaultedPreferenceStore prefs) throws InvalidValueException {
		// prepare external properties group
		log.debug("PreferencesFilter_Base.fromFileToInternal: IN");
		Properties properties = rootGroup.getProperties();
		SharedPreferencesStore store = new SharedPreferencesStore(prefs.getPreferences());
		Set<String> allKeys = this.getKeys();

		// check for version and perform a data upgrade if required
		boolean upgrade = this.isUpgradeNeeded(properties);
		boolean writeVersion = (this.readVersionFromProperties(properties) != this.getVersion());
		
		if (upgrade) {
			// version change detected in external file
			this.upgradeFromFile(properties);
		}
		
		// This modifies the caller's properties. Even an empty set gains the version key, which is
		// then imported as DT_INT.
		if (writeVersion) {
			this.writeVersion(properties);
		}

		// now write values from property set into preferences
		for (String keyName : allKeys) {
			
			// Keys absent from the file leave the stored values untouched.
			if (properties.containsKey(keyName)) {
				
				FieldInfo fi = this.fields.get(keyName);
				
				if (fi != null) {
					log.debug("PreferencesFilter_Base.fromFileToInternal: FIELD: '%1$s', DT: '%2$s'", keyName, fi.getDataType());
					
					switch (fi.getDataType()) {
					case DT_STRING: {
						store.putRawString(keyName, properties.getProperty(keyName));
						break;
					}
					case DT_LONG: {
						store.putPlainString(keyName, properties.getProperty(keyName));
						break;
					}
					case DT_INT: {
						store.putValue(keyName, properties.getProperty(keyName));
						break;
					}
					case DT_BOOLEAN: {
						store.putBoolean2(keyName, properties.getProperty(keyName));
						break;
					}
					case DT_TIME: {
						store.putStoredString(keyName, properties.getProperty(keyName));
						break;
					}
					case DT_FLOAT: {
						store.putText(keyName, properties.getProperty(keyName));
						break;
					}
					case DT_STRINGSET_API_V11: {
						store.putStringSet2(keyName, properties.getProperty(keyName));
						break;
					}
					case DT_STRINGSET: {
						store.putMultiSelect(keyName, properties.getProperty(keyName));
						break;
					}
					case DT_UNKNOWN: 
					default:
						// ignore unclassified fields and values
					}
				}
			}
		}
		
		log.debug("PreferencesFilter_Base.fromFileToInternal: standard fields copied");
		
		// for other fields, overwrite the method importCustomFields in a derived class
		this.importCustomFields(rootGroup, prefs);
		
		log.debug("PreferencesFilter_Base.fromFileToInternal: custom fields copied");
		
		// save fields
		store.commit();
		
		// do stuff delegated to the application
		this.afterImport();
		log.debug("PreferencesFilter_Base.fromFileToInternal: OUT");
	}
	
	@Override
	public Set<String> getKeys() {
		// Filled only while empty; with no fields registered, it is rebuilt on every call.
		if (this.fieldNameCache.isEmpty()) {
			this.fieldNameCache.addAll(this.fields.keySet()); 
		}
		
		return this.fieldNameCache;
	}

	/**
	 * Writes the version info. into the given properties.
	 * 
	 * @param properties The properties to write to.
	 */
	public void writeVersion(Properties properties) {
		properties.setProperty(this.getVersionFieldName(), String.valueOf(this.getVersion()));
	}

	/**
	 * Writes the version info. into the fields that is managed to
	 * the internally persisted settings.
	 * @param prefs The store to write to.
	 */
	public void writeVersionToField(DefaultedPreferenceStore prefs) {
		try {
			SharedPreferencesStore store = new SharedPreferencesStore(prefs.getPreferences());
			
			// Uses the same writer as DT_INT import, so the version is stored in the same form.
			store.putValue(this.getVersionFieldName(), String.valueOf(this.getVersion()));
			store.commit();
		} catch (InvalidValueException e) {
			log.warnThrowable("Cannot write version info to field '%s'", e, this.getVersionFieldName());
		}
	}
}
