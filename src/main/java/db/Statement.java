/*
 * Declares binding and execution for a prepared statement. The default methods route, by name or
 * by the class of the value, to the five typed bind methods and the generic bind.
 */
package db;

import data.csv.ConversionException;
import java.util.Calendar;
import java.util.Date;

/**
 * Prepared SQL statement; parameter indexes are 1-based.
 */
public interface Statement
{
	void bindText(int idx, Object value);

	void bindDouble(int idx, Object value) throws ConversionException;

	void bindLong(int idx, Object value);

	void bindBoolean(int idx, Object value);

	void bindTimestamp(int idx, Object value);

	void bind(int idx, int type, Object value) throws Exception;

	Cursor2 query();

	int executeUpdate();

	long executeInsert() throws Exception;

	void execute();

	void close();

	/** Binds a value by its class: Boolean, whole number, other number, date, bytes, or text. */
	default void setObject(int idx, Object value)
	{
		// The order of the tests matters. Boolean comes first, then the four integral box types go
		// to bindLong, and any other Number goes to setDouble. A null matches no instanceof test
		// and falls through to bindText.
		if (value instanceof Boolean)
			bindBoolean(idx, value);
		else if (value instanceof Long || value instanceof Integer || value instanceof Short || value instanceof Byte)
			bindLong(idx, value);
		else if (value instanceof Number)
			setDouble(idx, value);
		else if (value instanceof Date || value instanceof Calendar)
			bindTimestamp(idx, value);
		else if (value instanceof byte[])
			try
			{
				// Byte arrays go through the generic bind with type code 8. Its checked exception
				// is rethrown unchecked so that setObject needs no throws clause.
				bind(idx, 8, value);
			}
			catch (Exception e)
			{
				throw new IllegalArgumentException(e);
			}
		else
			bindText(idx, value);
	}

	default void bindValue(int idx, Object value)
	{
		setObject(idx, value);
	}

	default void setText(int idx, Object value)
	{
		bindText(idx, value);
	}

	default void setString(int idx, Object value)
	{
		bindText(idx, value);
	}

	default void setLong(int idx, Object value)
	{
		bindLong(idx, value);
	}

	default void setBoolean(int idx, Object value)
	{
		bindBoolean(idx, value);
	}

	default void setDouble(int idx, Object value)
	{
		try
		{
			bindDouble(idx, value);
		}
		catch (ConversionException e)
		{
			// Wrapping lets setObject and setDecimal call this without handling checked
			// exceptions.
			throw new IllegalArgumentException(e);
		}
	}

	default void setDecimal(int idx, Object value)
	{
		setDouble(idx, value);
	}

	default Cursor2 executeQuery()
	{
		return query();
	}

	default int executeUpdateDelete()
	{
		return executeUpdate();
	}
}
