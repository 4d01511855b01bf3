package app.items;

import data.csv.CloseableEnumeration;
import java.util.Enumeration;

/**
 * Extended list/filter interface that allows for editing of values
 */
public interface EditableItemStore extends ItemStore
{
	/**
	 * Bean for List-values
	 * @param def Transfer item definition
	 * @param editsOnly Restrict to edits
	 * @return Enumeration of values
	 */
	public CloseableEnumeration<Record<IndexedValues>> listValuesOf(Record<TransferItem> def, Boolean editsOnly);	
	
	/**
	 * Count items available
	 * @param def Table definition
	 * @return Items in store
	 */
	public int countValues(Record<Template> def);	
	
	/**
	 * Create transfer item
	 * @param def Description
	 * @param itemKey Proposed or desired unique key (e.g. barcode / string)
	 * @param type Item edit type (manual / import)
	 * @return Transfer item
	 */
	public Record<TransferItem> createTransfer(Record<Template> def, String itemKey, TransferItem.TransferType type) throws Exception;	
	
	/**
	 * Persist value set as new item
	 * @param def Transfer item definition
	 * @param values Record values
	 * @param filter Check constraints (for example not empty)
	 * @param itemKey Unique key (e.g. barcode)
	 * @return New value set
	 */
	public Record<IndexedValues> storeValues(Record<TransferItem> def, IndexedValues values, Filter filter, Object itemKey) throws Exception;	

	/**
	 * Get value set for item key
	 * @param def Transfer item description
	 * @param rowId Unique key of value item
	 * @param readOnly No modifications
	 * @return Item set
	 */
	public Record<IndexedValues> findValues(Record<TransferItem> def, Object rowId, boolean readOnly);
	
	/**
	 * Apply updates from a result-set (for example import / counting)
	 * @param def Transfer item definition
	 * @param changes Selections to apply
	 * @return Items modified
	 */
	public int applyUpdates(Record<TransferItem> def, Enumeration<Selection> changes) throws Exception;	
}
