/*
 * Wraps any content with a row id and a modification time in milliseconds.
 */
package app.items;

/**
 * Timed entry
 */

public class TimedRecord<T> implements ItemStore.Record<T>
{	public T content;
	public long lastModified;
	public Object rowId;
	
	/** Timestamped with the current time */
	public TimedRecord(T content, Object rowId)
	{
		// Takes System.currentTimeMillis at construction as the modification time.
		this(content, System.currentTimeMillis(), rowId);
	}
	
	/** Create instance */
	public TimedRecord(T content, long time, Object rowId)
	{
		this.content = content;
		this.rowId = rowId;
		this.lastModified = time;
	}	
	
	@Override
	public T get()
	{
		return content;
	}

	@Override
	public long getLastModified()
	{
		return lastModified;
	}
	
	@Override
	public Object getRowId()
	{
		return rowId;
	}
}
