package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class Layouts
{
	public static final int labels_list = R.layout.labels_list;
}
