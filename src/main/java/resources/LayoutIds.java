package resources;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class LayoutIds
{
	public static final int colorPicker = R.layout.color_picker;
	public static final int preferenceItem = R.layout.preference_item;
}
