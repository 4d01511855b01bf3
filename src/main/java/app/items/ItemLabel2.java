/*
 * Pairs a row id with a display label and acts as both the record and its own content, since get
 * returns this.
 */
package app.items;

/**
 * User-visible item label
 */
public class ItemLabel2 implements ItemStore.Record<Labeled>, Labeled
{	public Object rowId;
	public String label;

	public ItemLabel2(Object rowId, String label)
	{
		this.rowId = rowId;
		this.label = label;
	}

	@Override
	public long getLastModified()
	{
		// No modification time is kept, so every label reports 0.
		return 0;
	}


	@Override
	public String getLabel()
	{
		return label;
	}
	
	@Override
	public Object getRowId()
	{
		return rowId;
	}

	/** For list selection etc */
	@Override
	public String toString()
	{
		return "{ItemLabelBean #" + rowId + ": " + this.label + "}";
	}

	@Override
	public Labeled get()
	{
		return this;
	}	
}
