package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class ColorIds
{
	public static final int status_title_color = R.color.status_title_color;
}
