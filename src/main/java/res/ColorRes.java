package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class ColorRes
{
	public static final int default_background = R.color.default_background;
	public static final int default_text = R.color.default_text;
	public static final int highlight = R.color.highlight;
	public static final int selected_background = R.color.selected_background;
	public static final int selected_text = R.color.selected_text;
}
