package db;

import data.csv.CloseableEnumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates a cursor's rows, each mapped to an element. The cursor is advanced once per element
 * and only between elements, since a mapper may read further rows itself.
 */
public class CursorResult<T> implements CloseableEnumeration<T>
{
	/** Maps the cursor's current row; the same object may be returned for every row. */
	public interface RowMapper<T>
	{
		T fromCursor(Cursor2 cursor);
	}

	private final Cursor2 cursor;
	private final RowMapper<? extends T> mapper;
	private Boolean hasNext;

	public CursorResult(Cursor2 cursor, RowMapper<? extends T> mapper)
	{
		this.cursor = cursor;
		this.mapper = mapper;
	}

	@Override
	public boolean hasMoreElements()
	{
		if (hasNext == null)
			hasNext = cursor.next();
		return hasNext;
	}

	@Override
	public T nextElement()
	{
		if (!hasMoreElements())
			throw new NoSuchElementException();
		hasNext = null;
		return mapper.fromCursor(cursor);
	}

	@Override
	public void close()
	{
		cursor.close();
	}
}
