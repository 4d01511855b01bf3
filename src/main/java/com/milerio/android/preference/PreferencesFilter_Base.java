package com.milerio.android.preference;

import android.content.Context;
import android.preference.PreferenceManager;

import com.milerio.android.util.PreferenceSet;
import com.milerio.commons.logger.LogChannel;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * This abstract base class defines the general interface an
 * application-specific preference filter class must support. These filters serve
 * multiple purposes. One main goal is to prepare the field value to reflect an
 * up-to-date version. Usually, the field names have changed between versions and
 * the filter needs to map the old names to the new field or - in other cases -
 * combine fields into one single field. This might also include a conversion of
 * the values from one type to another or a combination of both. Another goal of
 * these filters is to restore the default values for preferences.
 * 
 */
public abstract class PreferencesFilter_Base implements PreferencesFilter {

	/**
	 * The key argument is not stored. The name lives only as the map key in fieldDefinitions.
	 */
	protected class FieldDefinition {

		E_DataType type;
		String defaultValue;

		FieldDefinition(String key, E_DataType type, String defaultValue) {
			this.type = type;
			this.defaultValue = defaultValue;
		}

		E_DataType getType() {
			return type;
		}

		String getDefaultValue() {
			return defaultValue;
		}
	};

	/**
	 * Data types of the filtered fields.
	 */
	public enum E_DataType {
		/**
		 * DT_UNKNOWN has no case in either copy direction, so such fields are never copied.
		 */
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

	/*
	 * Logger instance for sub classes to use. See
	 * {@link PreferencesFilter_Base#getLogger()}.
	 */
	protected static LogChannel LOG = PreferenceLogging.LOG;

	/*
	 * Returns the logger instance for this preferences filter.
	 */
	protected static LogChannel getLogger() {
		return LOG;
	}

	private String name;

	private Map<String, FieldDefinition> fieldDefinitions;
	/**
	 * This is a lazily filled copy of the fieldDefinitions keys (see getFieldNames()).
	 */
	private Set<String> fieldNames;
	private String versionKey;
	private int version;

	/**
	 * Holds preference XML resource IDs used by setDefaultValues(), despite the name.
	 */
	private Set<Integer> productIds;

	/**
	 * Creates a preference filter for copying and converting fields between
	 * file- and internal preferences. The fields that shall be copied are added
	 * by sub classes.
	 * 
	 * <p>
	 * If for example the destination field name differs from the source field
	 * add a separate filter condition for field mapping.
	 * </p>
	 * 
	 * @param name
	 *            The name of the preference filter.
	 * @param versionKey
	 *            The name of the field containing the version information.
	 * @param version
	 *            The version of this preference filter.
	 */
	protected PreferencesFilter_Base(String name, String versionKey, int version) {

		this.name = name;

		fieldDefinitions = new HashMap<String, FieldDefinition>();
		fieldNames = new HashSet<String>();

		this.versionKey = versionKey;
		this.version = version;

		productIds = new HashSet<Integer>();

		// Add a default value for the version info.
		try {

			// Registers the version key as a DT_INT field defaulting to the current version. An
			// export therefore always carries a version, and an import copies it to internal
			// storage. A subclass that adds the same key again gets a PreferenceException.
			addField(this.versionKey, E_DataType.DT_INT, String.valueOf(this.version));

		} catch (PreferenceException e) {

			LOG.error("Internal Error: Cannot create version info field '%s'.", e, versionKey);
		}
	}

	/**
	 * Creates a preference filter for copying and converting fields between
	 * file- and internal preferences without version information.
	 * 
	 * @param name
	 *            The name of the preference filter.
	 */
	@Deprecated
	protected PreferencesFilter_Base(String name) {

		this.name = name;
		fieldDefinitions = new HashMap<String, FieldDefinition>();
		fieldNames = new HashSet<String>();

		// No version field is registered. readVersion() and readStoredVersion() also default to
		// -1, which equals this version, so an absent key never triggers an upgrade or reset.
		versionKey = "<not set>";
		version = -1;

		productIds = new HashSet<Integer>();
	}

	/**
	 * Method needs to be used by subclasses for adding the supported fields to
	 * the filter.
	 * 
	 * @param key
	 *            The name of the field in the file.
	 * @param type
	 *            The internal type of the field.
	 * @param defaultValue
	 *            The value written to the file if the field is not set
	 *            internally.
	 * 
	 * @throws PreferenceException
	 *             If the field has already been added.
	 */
	protected final void addField(String key, E_DataType type, String defaultValue)
			throws PreferenceException {

		// Duplicate keys are rejected instead of overwriting an earlier definition.
		if (fieldDefinitions.containsKey(key)) {
			throw new PreferenceException("Internal Exception: Preference filter '" + name
					+ "' already contains field '" + key + "'.");
		}

		fieldDefinitions.put(key, new FieldDefinition(key, type, defaultValue));
	}

	/**
	 * Method needs to be used by subclasses for adding the supported fields to
	 * the filter.
	 * 
	 * <p>
	 * This method behaves the same as {@link #addField(String, E_DataType, String)},
	 * but adds a field without a default value.
	 * </p>
	 * 
	 * @param key
	 *            The name of the field in the file.
	 * @param type
	 *            The internal type of the field.
	 * 
	 * @throws PreferenceException
	 *             If the field has already been added.
	 */
	protected final void addFieldWithoutDefault(String key, E_DataType type)
			throws PreferenceException {

		if (fieldDefinitions.containsKey(key)) {
			throw new PreferenceException("Internal Exception: Preference filter '" + name
					+ "' already contains field '" + key + "'.");
		}

		// A null default means fromInternalToFile() omits the field when it is not set internally.
		fieldDefinitions.put(key, new FieldDefinition(key, type, null));
	}

	/**
	 * Adds a preference XML resource ID whose default values are applied by
	 * {@link #setDefaultValues(Context)}.
	 * 
	 * @param id
	 *            The preference XML resource ID.
	 */
	protected final void addProductId(int id) {

		// Duplicate IDs collapse. HashSet order is unspecified, so the order in which defaults are
		// applied is too.
		productIds.add(id);
	}

	/**
	 * Builds a field name based on a prefix and a key. This is e.g. useful when
	 * creating the names for Java Properties objects.
	 * 
	 * @param keyPrefix
	 *            The prefix of the field name.
	 * @param key
	 *            The second part of the field name.
	 * @return The field name.
	 */
	protected static String joinKey(String keyPrefix, String key) {
		// E.g. joinKey("a", "b") returns "a.b".
		return keyPrefix + "." + key;
	}

	/**
	 * The version of this preference filter.
	 * 
	 * @return The version of this filter.
	 */
	public final int getVersion() {
		return version;
	}

	/**
	 * The version field of the preference filter.
	 * 
	 * @return The name of the field containing the version info.
	 */
	public final String getVersionKey() {
		return versionKey;
	}

	/**
	 * Returns the name of the preference filter.
	 * 
	 * @return name The name of the preference filter
	 */
	@Override
	public String getName() {
		return name;
	}

	/**
	 * Returns the preference XML resource IDs whose default values are applied
	 * by {@link #setDefaultValues(Context)}.
	 * 
	 * @return The preference XML resource IDs.
	 */
	public Set<Integer> getProductIds() {
		// Returns the live set, so changes by the caller affect setDefaultValues().
		return productIds;
	}

	/**
	 * Check, if the internal preferences need to be upgraded, i.e. their
	 * version differs from the version of this filter and they are not empty.
	 * 
	 * @param prefs
	 *            The preferences stored internally.
	 * @return true, if the preferences need to be upgraded, false otherwise
	 */
	protected boolean needsUpgrade(InternalPreferences prefs) {
		// E.g. stored version 2, filter version 3 and five entries means an upgrade is needed.
		// Empty preferences never need one.
		return ((readStoredVersion(prefs) != getVersion()) && (prefs.size() > 0));
	}

	/**
	 * Check, if the preferences from a file have to be reset, because their
	 * version does not match the version of this filter and they are not
	 * empty.
	 * 
	 * @param prefs
	 *            The preferences loaded from a file.
	 * 
	 * @return true, if the file needs its resets, false otherwise
	 */
	protected boolean needsReset(Properties prefs) {
		// A missing or non-numeric version reads as -1, which forces a reset of any non-empty file
		// that is not at version -1.
		return ((readVersion(prefs) != getVersion()) && (!prefs.isEmpty()));
	}

	/**
	 * Checks the internal preferences for being out of synch w.r.t. the filter
	 * version. If needed, the internal preferences are upgraded and the
	 * current filter version is written to them.
	 * 
	 * @param prefs
	 *            The internal preferences.
	 */
	@Override
	public void synchronizeVersion(InternalPreferences prefs) {

		// Evaluate both conditions before any of the preferences are changed.
		boolean upgradeNeeded = needsUpgrade(prefs);
		// versionChanged is also true for empty preferences, so a fresh store gets the version
		// written without onUpgrade().
		boolean versionChanged = readStoredVersion(prefs) != getVersion();

		// If needed, prepare preferences based on the preference version.
		if (upgradeNeeded) {
			// onUpgrade() runs before the new version is written, so it still reads the old stored
			// version.
			onUpgrade(prefs);
		}

		// Write the version information into the internal location to
		// synchronize the version information with the file location.
		if (versionChanged) {
			// If writing fails, only a warning is logged, and the next call runs onUpgrade()
			// again.
			writeVersion(prefs);
		}
	}

	/**
	 * Applies the default values of all registered preference XML resources.
	 * 
	 * @param context
	 *            The current context.
	 */
	@Override
	public void setDefaultValues(Context context) {

		for (Integer resId : getProductIds()) {
			// readAgain=true re-reads each resource on every call. Android only fills keys that
			// have no value yet, so user settings are kept.
			PreferenceManager.setDefaultValues(context, resId.intValue(), true);
		}
	}

	/**
	 * Called for preferences from a file that are out-of-synch w.r.t. the
	 * filter version. Override this method to migrate the properties of the
	 * file.
	 * 
	 * Note that this method is only invoked if the version of the file differs
	 * from the current filter version and the file is not empty.
	 * 
	 * @param prefs
	 *            The properties representation of the preferences in the file.
	 */
	protected void onStaleProperties(Properties prefs) {

		// Default implementation intentionally empty
	}

	/**
	 * Performs actions for upgrading a preference record. Override this method
	 * to migrate the internal preferences across filter versions.
	 * 
	 * Note that this method is only invoked if the stored version differs from
	 * the current filter version and the internal preferences are not empty.
	 * 
	 * @param prefs
	 *            The internal preferences.
	 */
	protected void onUpgrade(InternalPreferences prefs) {

		// Default implementation intentionally empty
		// -> to be implemented by subclasses as needed
	}

	/**
	 * Writes the version information from the filter to the internal location
	 * and ensures that the version indicator is consistent between the file
	 * location and internal location.
	 * 
	 * @param prefs
	 *            The internal preferences.
	 */
	protected void writeVersion(InternalPreferences prefs) {
		try {

			PreferencesEditor internalEditor = new PreferencesEditor(prefs.getPreferences());
			internalEditor.writeInt(getVersionKey(), String.valueOf(getVersion()));
			internalEditor.commit();

		} catch (PreferenceException e) {

			LOG.warn("Cannot write version info to field '%s'", e, getVersionKey());
		}
	}

	/**
	 * Reads the version info from the file representation of the preferences.
	 * 
	 * @param prefs
	 *            The properties representation of the preferences in the file.
	 * @return The version info or -1 if no valid version info was found.
	 */
	protected int readVersion(Properties prefs) {
		int result = -1;
		try {
			// E.g. a missing key gives "-1", and "abc" throws NumberFormatException and also
			// yields -1.
			result = Integer.parseInt(prefs.getProperty(getVersionKey(), "-1"));
		} catch (NumberFormatException e) {
		}

		return result;
	}

	/**
	 * Reads the version info from the internal location of the preferences.
	 * 
	 * @param prefs
	 *            The internal representation of the preferences.
	 * @return The version info or -1 if no version info was found.
	 */
	protected int readStoredVersion(InternalPreferences prefs) {

		return prefs.getInt(getVersionKey(), Integer.valueOf(-1));
	}

	/**
	 * Writes the filter version information to the file location of the
	 * preferences.
	 * 
	 * @param toPrefs
	 *            The properties representation of the preferences in the file.
	 */
	protected void writeVersionTo(Properties toPrefs) {
		toPrefs.setProperty(getVersionKey(), String.valueOf(getVersion()));
	}

	/**
	 * Returns a set of the supported field names.
	 * 
	 * @return a set of the supported field names
	 */
	@Override
	public Set<String> getFieldNames() {

		// Filled on the first call only. Fields added after that never appear, so all fields must
		// be registered before the first copy.
		if (fieldNames.isEmpty()) {
			fieldNames.addAll(fieldDefinitions.keySet());
		}

		// Returns the internal set. Modifying it changes which fields both copy directions handle.
		return fieldNames;
	}

	/**
	 * Copies the field contents from the internal preferences to the file
	 * representation.
	 * 
	 * @param internalPrefs
	 *            The internal representation of the preferences.
	 * @param preferencesFile
	 *            The properties representation of the preferences in the file.
	 */
	@Override
	public void fromInternalToFile(InternalPreferences internalPrefs, PreferenceSet preferencesFile) {

		LOG.debug("PreferencesFilter_Base.fromInternalToFile: IN", new Object[0]);

		Set<String> fields = getFieldNames();
		Properties properties = preferencesFile.getProperties();
		PreferencesEditor internalEditor = new PreferencesEditor(internalPrefs.getPreferences());

		for (String field : fields) {

			if (internalPrefs.contains(field)) {

				FieldDefinition definition = fieldDefinitions.get(field);

				if (definition != null) {

					LOG.debug("PreferencesFilter_Base.fromInternalToFile: FIELD: '%1$s', DT: '%2$s'",
							field, definition.getType());

					switch (definition.getType()) {

						// A field present internally but read as null is exported as "" rather
						// than omitted.
						case DT_BOOLEAN: {

							String val = internalEditor.readBoolean(field);
							val = val == null ? "" : val;
							properties.setProperty(field, val);
							break;
						}

						case DT_INT: {

							String val = internalEditor.readInt(field);
							val = val == null ? "" : val;
							properties.setProperty(field, val);
							break;
						}

						case DT_FLOAT: {

							String val = internalEditor.readFloat(field);
							val = val == null ? "" : val;
							properties.setProperty(field, val);
							break;
						}

						case DT_LONG: {

							String val = internalEditor.readLong(field);
							val = val == null ? "" : val;
							properties.setProperty(field, val);
							break;
						}

						case DT_STRING: {

							String val = internalEditor.readString(field);
							val = val == null ? "" : val;
							properties.setProperty(field, val);
							break;
						}

						case DT_STRINGSET: {

							String val = internalEditor.readStringSet(field);
							val = val == null ? "" : val;
							properties.setProperty(field, val);
							break;
						}

						case DT_STRINGSET_API_V11: {

							String val = internalEditor.readStringSetV11(field);
							val = val == null ? "" : val;
							properties.setProperty(field, val);
							break;
						}

						case DT_TIME: {

							String val = internalEditor.readTime(field);
							val = val == null ? "" : val;
							properties.setProperty(field, val);
							break;
						}

						default:
							break;
					}
				}

			} else if (fieldDefinitions.containsKey(field)) {

				FieldDefinition definition = fieldDefinitions.get(field);

				// A field that is unset internally and has no default is left alone, so any value
				// already in the file properties stays.
				if (definition != null && definition.getDefaultValue() != null) {
					properties.setProperty(field, definition.getDefaultValue());
				}
			}
		}

		LOG.debug("PreferencesFilter_Base.fromInternalToFile: standard fields copied", new Object[0]);

		// Custom copying runs after the standard fields so it can overwrite them. afterExport()
		// runs last.
		copyCustomToFile(internalPrefs, preferencesFile);

		LOG.debug("PreferencesFilter_Base.fromInternalToFile: custom fields copied", new Object[0]);

		this.afterExport();

		LOG.debug("PreferencesFilter_Base.fromInternalToFile: OUT", new Object[0]);
	}

	/**
	 * Method needs to be overridden to handle custom fields.
	 * 
	 * @param internalPrefs
	 *            The internal representation of the preferences.
	 * @param preferencesFile
	 *            The properties representation of the preferences in the file.
	 */
	public void copyCustomToFile(InternalPreferences internalPrefs, PreferenceSet preferencesFile) {
		// Default does nothing
	}

	/**
	 * Translates the file prefs to the internal prefs.
	 * 
	 * @param preferencesFile
	 *            The properties representation of the preferences in the file.
	 * @param internalPrefs
	 *            The internal representation of the preferences.
	 * @throws PreferenceException
	 *             If a field value cannot be stored.
	 */
	@Override
	public void fromFileToInternal(PreferenceSet preferencesFile, InternalPreferences internalPrefs)
			throws PreferenceException {

		LOG.debug("PreferencesFilter_Base.fromFileToInternal: IN", new Object[0]);

		Properties properties = preferencesFile.getProperties();
		PreferencesEditor internalEditor = new PreferencesEditor(internalPrefs.getPreferences());
		Set<String> fields = getFieldNames();

		// Evaluate both conditions before any of the properties are changed.
		boolean resetNeeded = needsReset(properties);
		// onStaleProperties() sees the file's original version, because writeVersionTo() runs
		// after it.
		boolean versionChanged = readVersion(properties) != getVersion();

		if (resetNeeded) {

			onStaleProperties(properties);
		}

		// If the filter version has changed, record this change in the
		// preferences.
		if (versionChanged) {

			// The version key is a registered field, so the loop below also copies this version
			// into internal storage.
			writeVersionTo(properties);
		}

		for (String field : fields) {

			// Only fields present in the file are written. Absent fields keep their internal
			// values and are not reset to defaults.
			if (properties.containsKey(field)) {
				FieldDefinition definition = fieldDefinitions.get(field);

				if (definition != null) {

					LOG.debug("PreferencesFilter_Base.fromFileToInternal: FIELD: '%1$s', DT: '%2$s'",
							field, definition.getType());

					switch (definition.getType()) {

						// A PreferenceException from any write leaves the method before commit(),
						// so none of these edits are committed.
						case DT_BOOLEAN:

							internalEditor.writeBoolean(field, properties.getProperty(field));
							break;

						case DT_FLOAT:

							internalEditor.writeFloat(field, properties.getProperty(field));
							break;

						case DT_INT:

							internalEditor.writeInt(field, properties.getProperty(field));
							break;

						case DT_LONG:

							internalEditor.writeLong(field, properties.getProperty(field));
							break;

						case DT_STRING:

							internalEditor.writeString(field, properties.getProperty(field));
							break;

						case DT_STRINGSET: {

							internalEditor.writeStringSet(field, properties.getProperty(field));
							break;
						}

						case DT_STRINGSET_API_V11: {

							internalEditor.writeStringSetV11(field, properties.getProperty(field));
							break;
						}

						case DT_TIME: {

							internalEditor.writeTime(field, properties.getProperty(field));
							break;
						}

						default:
							break;
					}
				}
			}
		}

		LOG.debug("PreferencesFilter_Base.fromFileToInternal: standard fields copied", new Object[0]);

		// Runs before commit(). Custom code writes through its own access to internalPrefs, not
		// through this editor.
		copyCustomToInternal(preferencesFile, internalPrefs);

		LOG.debug("PreferencesFilter_Base.fromFileToInternal: custom fields copied", new Object[0]);

		// Commit all changes to the internal preferences
		internalEditor.commit();

		// Runs only after a successful commit.
		this.afterImport();

		LOG.debug("PreferencesFilter_Base.fromFileToInternal: OUT", new Object[0]);
	}

	/**
	 * Method needs to be overridden to handle custom fields.
	 * 
	 * @param preferencesFile
	 *            The properties representation of the preferences in the file.
	 * @param internalPrefs
	 *            The internal representation of the preferences.
	 */
	public void copyCustomToInternal(PreferenceSet preferencesFile, InternalPreferences internalPrefs) {
		// Default does nothing
	}

	/**
	 * Will be called after the import for implementing additional settings
	 * after the import has finished. Override, if you need.
	 */
	public void afterImport() {
		// Default does nothing
	}

	/**
	 * Will be called after the export for implementing additional settings
	 * after the export has finished. Override, if you need.
	 */
	public void afterExport() {
		// Default does nothing
	}
}
