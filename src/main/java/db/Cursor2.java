/*
 * Declares a cursor over query rows with typed column readers. The default methods are aliases of
 * getLong, getDouble and getDate.
 */
package db;

import java.util.Date;

/**
 * Result rows of a query; column indexes are 1-based.
 */
public interface Cursor2
{
	boolean next();

	void close();

	int getCount();

	Database getDatabase();

	String getString(int index);

	Number getLong(int index);

	Number getDouble(int index);

	Boolean getBoolean(int index);

	Date getDate(int index);

	byte[] getBytes(int index);

	default Number getNumber(int index)
	{
		return getLong(index);
	}

	default Number getDecimal(int index)
	{
		return getDouble(index);
	}

	default Integer getInt(int index)
	{
		Number value = getLong(index);
		// A null column stays null, and a long outside the int range keeps only its low 32 bits
		// through intValue.
		return value == null ? null : value.intValue();
	}

	default Date getTimestamp(int index)
	{
		return getDate(index);
	}
}
