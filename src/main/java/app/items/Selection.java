package app.items;

/**
 * Items to select for activity
 */
public interface Selection 
{
	/**
	 * EditableItemStore.applyUpdates consumes an enumeration of these.
	 */
	public IndexedValues getItem();
	
	public Filter getFilter();	
}
