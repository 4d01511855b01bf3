package app.items;

/**
 * Item label
 */
public interface Labeled 
{

	/** User-visible label */
	public String getLabel();
}
