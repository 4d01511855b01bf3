package geometry;

/**
 * A size in two directions, such as rows and columns.
 */
public class Dimensions
{
	public final int width;
	public final int height;

	public Dimensions(int width, int height)
	{
		this.width = width;
		this.height = height;
	}

	/** @return true when the size holds at least one item */
	public boolean hasItems()
	{
		return width > 0 && height > 0;
	}
}
