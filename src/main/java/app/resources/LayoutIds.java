package app.resources;

/**
 * Layout resource ids
 */
public final class LayoutIds
{
	// Main layout resource
	public static final int layoutId = 2131492900;
}
