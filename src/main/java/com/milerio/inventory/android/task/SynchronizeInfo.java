/*
 * Describes one synchronization setup: its data format (Source), its direction and fast mode
 * (Type), and the settings needed to reach and parse the data, such as host, path, separator and
 * charset.
 */
package com.milerio.inventory.android.task;

public interface SynchronizeInfo
{
	public enum Source
	{
		NONE, XML, CSV, GDOC;
	}

	public enum Type
	{
		NONE, IMPORT, EXPORT, IMPORT_FAST, EXPORT_FAST;

		public boolean isExport()
		{
			return (this == EXPORT) || (this == EXPORT_FAST);
		}

		public boolean isFastEnabled()
		{
			return (this == IMPORT_FAST) || (this == EXPORT_FAST);
		}
	};

	public boolean isReady();

	public boolean isEnabled();

	public String getTitle();

	public String getPath();

	public Source getSource();

	public Type getType();

	public String getHost();

	public char getSeparator();

	public String getCharset();

	public String getEncoding();

	public String getDescription();

	public boolean isOptional();
}
