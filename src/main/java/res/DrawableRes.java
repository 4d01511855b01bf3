package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class DrawableRes
{
	public static final int selected_icon = R.drawable.selected_icon;
	public static final int wizard_dot_active = R.drawable.dot_active;
	public static final int wizard_dot_inactive = R.drawable.dot_inactive;
}
