package app.items;

/**
 * Display- and export-able information from an item
 */
public interface IndexedValues 
{
	/**
	 * Index is a 0-based column position matching the Template's columns.
	 */
	public Object get(int index);	
}
