package core;

import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A choice of fields out of a fixed list of field names, kept in the order of that list.
 */
public class FieldList
{
	public final String[] names;
	public final Set<String> selected;

	/** All the given fields, selected */
	public FieldList(String[] names)
	{
		this.names = names.clone();
		this.selected = new LinkedHashSet<String>(Arrays.asList(names));
	}

	public FieldList(FieldList other)
	{
		this.names = other.names.clone();
		this.selected = new LinkedHashSet<String>(other.selected);
	}

	public boolean isSelected(String name)
	{
		return selected.contains(name);
	}

	public void read(SettingsStore store, String key, FieldList defaults)
	{
		Set<String> values = store.getStringSet(key, defaults.selected);
		selected.clear();
		for (String name : names)
			if (values.contains(name))
				selected.add(name);
	}

	public void write(SettingsStore store, String key)
	{
		store.putStringSet(key, new LinkedHashSet<String>(selected));
	}

	public boolean matches(FieldList other)
	{
		return other != null && selected.equals(other.selected);
	}
}
