/*
 * Describes an edit of a stored item through its source record and its kind of transfer, and maps
 * each kind to an item status.
 */
package app.items;

/**
 * Item-manipulation in progress
 */
public interface TransferItem 
{	
	/**
	 * Reference to source
	 */
	public ItemStore.Record<Template> getRecord();
	
	/**
	 * Transfer semantics
	 */
	public TransferType getType();
	
	public enum TransferType {EXPORT, IMPORT, MANUAL;
	
		/** From numeric index */
		public static TransferType fromIndex(Number num) throws Exception
		{
			if (num == null) return null;
			else
			{
				TransferType[] types = TransferType.values();
				// intValue truncates, so 1.9 selects IMPORT. A null number gives null, and an
				// index outside 0 to 2 throws.
				int index = num.intValue();
				if (index < 0 || index >= types.length) 
					throw new Exception("Invalid type index " + index);
				return types[index];
			}
		}	
		
		public ItemStatus toStatus(boolean isNew)
		{
			switch (this)
			{
			// A new exported item reports NEW_IMPORT; an existing one reports EXPORTED.
			case EXPORT: return isNew ? ItemStatus.NEW_IMPORT : ItemStatus.EXPORTED;
			case IMPORT: return isNew ? ItemStatus.NEW_IMPORT : ItemStatus.IMPORTED;
				case MANUAL: return isNew ? ItemStatus.NEW_MANUAL : ItemStatus.CHECKED;
				default: return null;
			}
		}
	}
}
