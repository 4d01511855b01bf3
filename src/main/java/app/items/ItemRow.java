package app.items;

/**
 * Structure for a row of values
 */
public class ItemRow implements ItemStore.Record<IndexedValues>, IndexedValues
{
	public Object rowId;						// Row identifier
	public Object[] values;				// List values
	public Template columnSet;			// Column definitions for all of the values
	public long lastModified;		// Last modification time
	
	/** Constructor */
	public ItemRow(Object rowId, long lastModified, Template columnSet, IndexedValues values)
	{
		this.rowId = rowId;
		this.lastModified = lastModified;
		this.columnSet = columnSet;
		// Always sized to the template's column count; extra source values are dropped.
		this.values = new Object[columnSet.getColumnCount()];
		// A null source leaves every slot null.
		for (int i = 0; values != null && i < this.values.length; i++) this.values[i] = values.get(i);			
	}	
	
	/** Set single value */
	public boolean setValue(int index, Object value)
	{
		// Reports false instead of throwing when the index is out of range.
		if (index >= 0 && index < this.values.length)
		{
			values[index] = value;
			return true;
		}
		else return false;
	}
	
	@Override
	public Object getRowId() 
	{
		return this.rowId;
	}
	
	@Override 
	public long getLastModified()
	{
		return this.lastModified;
	}
	
	@Override
	public Object get(int index)
	{
		// Out-of-range reads return null, indistinguishable from an empty cell.
		return (index >= 0 && index < this.values.length) ? this.values[index] : null;
	}

	@Override
	public IndexedValues get() 
	{
		// The row is its own content.
		return this;
	}
}
