package com.milerio.android.preference;

import android.content.Context;
import android.net.Uri;

import app.compat.FileUtils;
import app.compat.PropertyGroup;
import app.log.Logger2;
import app.prefs.DefaultedPreferenceStore;
import app.prefs.InvalidValueException;

import com.milerio.android.TApplication;
import com.milerio.commons.logger.LoggerFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The application's settings: the filters that own groups of preference keys, their defaults and
 * versions, and the export and import of the settings as an XML file, one group per filter.
 */
public class PreferenceManager2
{
	public static final Logger2 logger = LoggerFactory.getLogger("Preferences");

	public static PreferenceManager2 instance;

	public final Context context;
	public final DefaultedPreferenceStore store;
	public final List<BasePreferencesFilter> filters;

	public PreferenceManager2(Context context, DefaultedPreferenceStore store)
	{
		this.context = context;
		this.store = store;
		this.filters = new ArrayList<BasePreferencesFilter>();
	}

	public static PreferenceManager2 create(Context context, DefaultedPreferenceStore store)
	{
		instance = new PreferenceManager2(context, store);
		return instance;
	}

	public static PreferenceManager2 getInstance()
	{
		return instance;
	}

	public void addFilter(BasePreferencesFilter filter) throws InvalidValueException
	{
		for (BasePreferencesFilter known : filters)
			if (known.getName().equals(filter.getName()))
				throw new InvalidValueException("Preference filter '" + filter.getName() + "' is already registered.");
		filters.add(filter);
	}

	/**
	 * @param initialize set the default values of the filters' preference screens
	 * @param attach let each filter migrate its keys in the store
	 */
	public void apply(boolean initialize, boolean attach)
	{
		for (BasePreferencesFilter filter : filters)
		{
			if (initialize)
				filter.initialize(context);
			if (attach)
				filter.attachStore(store);
		}
	}

	/** @return the name of the export file */
	public String getFileName()
	{
		return context.getPackageName() + ".settings.xml";
	}

	public PreferencesFile openFile()
	{
		return PreferencesFile.openInCache((TApplication) context.getApplicationContext(), getFileName());
	}

	/** Writes the settings of every filter to the export file, which getExportFile gives. */
	public void validateExport() throws InvalidValueException
	{
		if (filters.isEmpty())
			throw new InvalidValueException("No settings to export.");
		PropertyGroup root = new PropertyGroup();
		for (BasePreferencesFilter filter : filters)
		{
			PropertyGroup group = new PropertyGroup();
			group.setName(filter.getName());
			filter.writeTo(store, group);
			root.addChild(group);
		}
		PreferencesFile file = openFile();
		file.savePreferences(root);
		if (!file.fileExists())
			throw new InvalidValueException(file.getRootName());
	}

	public File getExportFile()
	{
		return openFile().getFile();
	}

	public void discardExport()
	{
		openFile().deleteFile();
	}

	/** Reads the settings of every filter from an exported file. */
	public void importFrom(Uri uri) throws InvalidValueException
	{
		PreferencesFile file = openFile();
		try
		{
			FileUtils.copyUriToFile(context, uri, file.getFile());
			PropertyGroup root = file.loadDefaultPreferences();
			if (!file.isPreferencesLoaded())
				throw new InvalidValueException("The file holds no settings of this product.");
			for (BasePreferencesFilter filter : filters)
				for (int i = 0; i < root.childCount(); i++)
					if (filter.getName().equals(root.getChild(i).getName()))
						filter.readFrom(root.getChild(i), store);
		}
		catch (IOException e)
		{
			throw new InvalidValueException(e.getLocalizedMessage());
		}
		finally
		{
			file.deleteFile();
		}
	}
}
