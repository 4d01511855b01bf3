/*
 * Holds a transfer's row id, modification time, source record and type, and serves as its own
 * content through get.
 */
package app.items;

/**
 * Transfer item record
 */

public class TransferRecord  implements TransferItem, ItemStore.Record<TransferItem>
{	public TransferType type;
	public Object rowId;
	public long lastModified;		// Last modification time
	public ItemStore.Record<Template> record;

	/** Minimal */
	public TransferRecord(Object rowId, long lastModified, ItemStore.Record<Template> record)
	{
		// The constructor leaves type unset, so getType returns null until setType is called.
		this.rowId = rowId;
		this.lastModified = lastModified;
		this.record = record;
	}
	
	/** Label is ignored */
	public void setLabel(String label) { }
	public void setType(TransferType type) { this.type = type; }	
	
	@Override
	public ItemStore.Record<Template> getRecord()  { return this.record; }

	@Override
	public long getLastModified() { return this.lastModified; }

	@Override
	public Object getRowId() { return this.rowId; }

	@Override
	public TransferType getType() { return this.type; }

	@Override
	public TransferItem get() { return this; }
}
