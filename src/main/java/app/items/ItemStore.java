package app.items;

import data.csv.CloseableEnumeration;
import java.io.IOException;

/**
 * Interface for bean lists and related filters and value lists
 */
public interface ItemStore 
{
	/**
	 * Common wrapper pairing content with a row id and a modification time; templates, value rows,
	 * transfer items and labels all travel in this form.
	 */
	static interface Record<T>
	{
		public T get();	// Return data
		/**
		 * TimedRecord fills this with System.currentTimeMillis(); ItemLabel2 always returns 0.
		 */
		public long getLastModified();  // Last modification time
		/**
		 * The type depends on the store, so compare row ids with equals() or through matches().
		 */
		public Object getRowId(); // Row identifier
	}
	
	/** Connect */
	public void open() throws Exception;
	
	/** Disconnect */
	public void close2() throws IOException;
	
	/** List items */
	public CloseableEnumeration<Record<Template>> listItems() throws Exception;
	
	/**
	 * Direct match by key
	 * @param key Item ID
	 */
	public Record<Template> findByKey(String key) throws Exception;	
	
	/**
	 * Condition matches item? (E.g. rowId direct match)
	 * @param match RowId, etc.
	 * @return True when matches current row
	 */
	public boolean matches(Record<Template> item, Object match) throws Exception;	
	
	/** 
	 * Filter to check current values within item
	 * @param item Current item definition
	 * @param values Current saved or input values
	 * @return Value check
	 */
	public Filter buildFilter(Record<Template> item, Record<IndexedValues> values) throws Exception;
	
	/**
	 * Bean for List-values
	 * @param def Item definition
	 * @return Enumeration of values
	 */
	public CloseableEnumeration<Record<IndexedValues>> listValues(Record<Template> def) throws Exception;
	
	/**
	 * Delete item
	 * @param record Item to delete
	 */
	public void delete(Record<Template> record);	
	
	/**
	 * Create item (= empty value set)
	 * @param def Description
	 * @param rowId Proposed or desired unique key (e.g. barcode)
	 * @return Empty item set
	 */
	public Record<Template> createItem(Template def, Object rowId) throws Exception;	/**
	 * Persist value set as item
	 * @param def Item definition
	 * @param values Record values
	 * @param filter Check constraints (for example not empty)
	 * @param rowId Unique key (e.g. barcode)
	 * @return New value set with rowId
	 */
	public Record<IndexedValues> saveValues(Record<Template> def, IndexedValues values, Filter filter, Object rowId) throws Exception;	
}
