package res;

import com.milerio.inventory.android.R;

/**
 * Resource ids, as the generated R class gives them.
 */
public final class Ids
{
	public static final int labels_list_fragment = R.id.labels_list_fragment;
}
