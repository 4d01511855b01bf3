package ids;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class StyleResources
{
	public static final int spinnerItem = R.style.spinnerItem;
}
